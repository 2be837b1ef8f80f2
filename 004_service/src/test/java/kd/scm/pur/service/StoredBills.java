/*
 * Helpers shared by the service tests. They fill entities and entry rows from alternating
 * name/value arguments, write them straight to DataStore and read stored copies back. They also
 * build CommonParam arguments for services run as BaseECService.
 */
package kd.scm.pur.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/** Bills for the service tests: made from name/value pairs, saved in the store. */
public final class StoredBills {

    private StoredBills() {
    }

    public static DynamicObject obj(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /**
     * Names sit at even positions with their values after them; an odd count throws
     * ArrayIndexOutOfBoundsException. It returns the same object so calls can be chained.
     */
    public static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A new row of the entry. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        // The row is added to the bill's own collection, so it is stored only when the bill is
        // saved afterwards.
        return set(bill.getDynamicObjectCollection(entry).addNew(), values);
    }

    /**
     * Writes straight to DataStore without SaveServiceHelper and returns the argument, not the
     * array DataStore hands back.
     */
    public static DynamicObject save(DynamicObject obj) {
        DataStore.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject load(DynamicObject bill) {
        // Reads the stored copy by entity name and key, so assertions see what a service saved
        // rather than the in-memory instance the test holds.
        return DataStore.get(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    /**
     * Same pair layout as set, written into a new CommonParam.
     */
    public static CommonParam param(Object... values) {
        CommonParam param = new CommonParam();
        for (int i = 0; i < values.length; i += 2) {
            param.put((String) values[i], values[i + 1]);
        }
        return param;
    }
}
