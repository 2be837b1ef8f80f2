// Replacement for the supply-chain common library (kd.scm.common): pushes bills into target bills and saves, submits
// and audits them. The purchaser's bill and the supplier's view of it (scp_*) are one table in the platform; here
// the view is a store entity of its own, so a bill not stored under the source entity is stored there first.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillPushAssistUtil {

    /** Pushes the bills' rows of the entry into target bills, saves, submits and audits them; the audited targets. */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> bills, String srcEntity,
            String entryKey, String targetEntity) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(targetEntity);
        for (DynamicObject bill : bills) {
            if (!QueryServiceHelper.exists(srcEntity, bill.getPkValue())) {
                DynamicObject view = new DynamicObject(EntityMetadataCache.getDataEntityType(srcEntity));
                bill.copy().getValues().forEach(view::set);
                SaveServiceHelper.save(new DynamicObject[] {view});
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
                selected.setEntryEntityKey(entryKey);
                selected.setEntryPrimaryKeyValue(row.getPkValue());
                args.getSelectedRows().add(selected);
            }
        }
        ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
        if (!pushResult.isSuccess()) {
            throw new KDBizException(pushResult.getMessage());
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationResult result = OperationServiceHelper.executeOperate("save", targetEntity,
                pushResult.getTargetDataObjects().toArray(new DynamicObject[0]), option);
        for (String operation : new String[] {"submit", "audit"}) {
            if (result.isSuccess()) {
                result = OperationServiceHelper.executeOperate(operation, targetEntity,
                        result.getSuccessPkIds().toArray(), option);
            }
        }
        if (!result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(result.getSuccessPkIds().toArray(),
                EntityMetadataCache.getDataEntityType(targetEntity))));
    }
}
