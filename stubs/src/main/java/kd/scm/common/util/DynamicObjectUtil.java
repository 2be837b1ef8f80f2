// Replacement for the supply-chain common library (kd.scm.common): field lists of an entity and plain maps of
// objects. An entity's fields are the properties its objects have been given (no metadata files).
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectUtil {

    /** The head fields of the entity, comma separated; "id" only when asked. */
    public static String getSelectfields(String entity, boolean includeId) {
        return fields(EntityMetadataCache.getDataEntityType(entity), "", includeId, new StringJoiner(","));
    }

    /** The fields given, then the fields of the entity's entry as "entry.field". */
    public static String getEntrySelectfields(String selectFields, String entity, String entry, boolean includeId) {
        StringJoiner joiner = new StringJoiner(",");
        if (selectFields != null && !selectFields.isEmpty()) {
            joiner.add(selectFields);
        }
        return fields(DynamicObjectType.entryType(EntityMetadataCache.getDataEntityType(entity), entry), entry + ".",
                includeId, joiner);
    }

    private static String fields(DynamicObjectType type, String prefix, boolean includeId, StringJoiner joiner) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isCollection() && (includeId || !"id".equals(p.getName()))) {
                joiner.add(prefix + p.getName());
            }
        }
        return joiner.toString();
    }

    /** The object's values by name; a referenced object gives its pk, entries are left out. */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                map.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        return map;
    }
}
