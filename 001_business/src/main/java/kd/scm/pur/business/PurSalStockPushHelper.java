/*
 * Turns every material entry of the given delivery bills into a selected row, pushes them through
 * the conversion service from pur_saloutstock to pur_accept, loads the generated acceptance bills
 * and saves them. Custom parameters are handed to the conversion unchanged.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 送货单(采购方销售出库)下推验收单的帮助类
 */
public final class PurSalStockPushHelper {

    private static final String PUR_SALOUTSTOCK = "pur_saloutstock";
    private static final String PUR_ACCEPT = "pur_accept";
    private static final String MATERIALENTRY = "materialentry";

    /**
     * 按送货单的物料分录下推验收单并保存
     *
     * @param entitys  送货单
     * @param paramMap 下推的自定义参数
     * @return 保存后的验收单
     */
    public static List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys,
            Map<String, String> paramMap) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (DynamicObject bill : entitys) {
            for (DynamicObject row : bill.getDynamicObjectCollection(MATERIALENTRY)) {
                // Each selected row carries the bill key and one entry key, so all entries of all
                // bills go through one push call.
                ListSelectedRow selectedRow = new ListSelectedRow(bill.getPkValue());
                selectedRow.setEntryEntityKey(MATERIALENTRY);
                selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                selectedRows.add(selectedRow);
            }
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        // With no entries the push is skipped and an empty list is returned.
        if (selectedRows.isEmpty()) {
            return bills;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(PUR_SALOUTSTOCK);
        pushArgs.setTargetEntityNumber(PUR_ACCEPT);
        pushArgs.setSelectedRows(selectedRows);
        if (paramMap != null) {
            // A null paramMap simply adds no custom parameters.
            paramMap.forEach(pushArgs::addCustomParam);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A failed conversion stops here with the service message, before anything is saved.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        // Target objects are built with the pur_accept entity type and their references loaded
        // through loadRefence before saving.
        bills.addAll(result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(PUR_ACCEPT)));
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return bills;
    }
}
