/*
 * Marks unconfirmed receipt, return or in-stock bills as auto-confirmed when their bill type's
 * autoconfirm parameter is on, then saves only the changed bills in one call.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 收货入库单据帮助类
 */
public final class PurInStockHelper {

    private PurInStockHelper() {

    }

    /**
     * 更新自动确认状态：单据参数autoconfirm开启时，未确认的单据置为自动确认
     *
     * @param bills 收货、退货或入库单
     */
    public static void updateAutoConfirmStatus(DynamicObject[] bills) {
        List<DynamicObject> confirmBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String cfmStatus = bill.getString("cfmstatus");
            // A null or empty cfmstatus is treated the same as an explicit unconfirmed value.
            boolean unConfirm = cfmStatus == null || cfmStatus.isEmpty()
                    || ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus);
            // The parameter is read per bill by entity name, so an array mixing bill types can
            // follow different settings.
            Object autoConfirm = ParamUtil.getBillParam(bill.getDataEntityType().getName(), "autoconfirm");
            if (unConfirm && DynamicObject.toBoolean(autoConfirm)) {
                bill.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
                confirmBills.add(bill);
            }
        }
        // Skipping the save when nothing changed avoids an empty store call.
        if (!confirmBills.isEmpty()) {
            SRMStoreDataTraceHelper.saveStoreData(confirmBills.toArray(new DynamicObject[0]));
        }
    }
}
