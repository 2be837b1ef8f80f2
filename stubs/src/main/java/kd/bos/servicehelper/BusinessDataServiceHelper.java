// Stand-in for the Kingdee Cosmic platform (kd.bos): loads bills from the in-memory store, as copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Fills referenced objects; here a base-data field already holds the referenced object, so nothing is left. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }

    /**
     * This stub ignores selectProperties and returns every property, whereas the platform loads
     * only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        // This stub ignores orderBy, so results keep store order, whereas the platform sorts by
        // it.
        return load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.get(type.getName(), pk);
            if (bill != null) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The stored objects of the pks, by pk (those not stored are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(entityName, pk);
            if (obj != null) {
                result.put(pk, obj);
            }
        }
        return result;
    }

    /** The stored objects that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.load(entityName, filters).forEach(obj -> result.put(obj.getPkValue(), obj));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = DataStore.load(entityName, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }
}
