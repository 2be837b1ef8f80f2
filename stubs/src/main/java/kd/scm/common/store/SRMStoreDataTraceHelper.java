// Replacement for the supply-chain common library (kd.scm.common): called members only. Stores bills (the library
// also keeps a trace of what was stored, which nothing here reads).
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static Object[] saveStoreData(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public static void updateStoreData(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }
}
