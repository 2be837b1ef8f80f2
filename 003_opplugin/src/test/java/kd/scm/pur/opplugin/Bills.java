/*
 * Test helpers that build objects and materialentry rows from alternating name/value pairs, save
 * them, and reload them by primary key and entity name. row0 reads the first materialentry row of
 * the reloaded bill, so it sees stored values, not the in-memory ones.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: objects and rows from name/value pairs, saved into the store. */
final class Bills {

    static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    static DynamicObject row(DynamicObject bill, Object... kv) {
        return set(bill.getDynamicObjectCollection("materialentry").addNew(), kv);
    }

    static DynamicObject saved(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    static DynamicObject row0(DynamicObject obj) {
        return load(obj).getDynamicObjectCollection("materialentry").get(0);
    }

    private static DynamicObject set(DynamicObject obj, Object... kv) {
        // Pairs must come in even numbers; a trailing name without a value throws.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }
}
