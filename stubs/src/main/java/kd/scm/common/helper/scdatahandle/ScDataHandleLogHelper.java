// Replacement for the supply-chain common library (kd.scm.common): keeps data-handle logs as records
// "sc_datahandlelog" in the store.
package kd.scm.common.helper.scdatahandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

public class ScDataHandleLogHelper {

    public static void fireInfoScDataLog(ScDataHandleLogInfo logInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sc_datahandlelog");
        logInfo.getValues().forEach(log::set);
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
