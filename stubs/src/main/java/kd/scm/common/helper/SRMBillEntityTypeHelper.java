// Replacement for the supply-chain common library (kd.scm.common): the select fields of an entity's properties,
// each found on the head or in the entry of the stored bills that hold it (default: the materialentry).
package kd.scm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

public class SRMBillEntityTypeHelper {

    /** "head,entry.property property,..." for the properties of the entity. */
    public static String getEntityFields(String entityName, Collection<String> properties) {
        List<DynamicObject> bills = DataStore.load(entityName, null);
        List<String> fields = new ArrayList<>(properties.size());
        for (String property : properties) {
            fields.add(fieldOf(bills, property));
        }
        return String.join(",", fields);
    }

    private static String fieldOf(List<DynamicObject> bills, String property) {
        for (DynamicObject bill : bills) {
            if (bill.containsProperty(property)) {
                return property;
            }
            for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.containsProperty(property))) {
                    return e.getKey() + "." + property + " " + property;
                }
            }
        }
        return "materialentry." + property + " " + property;
    }
}
