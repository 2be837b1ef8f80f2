/*
 * Keeps purchase orders in step with receipt and receipt-return bills when an ERP link is on; when
 * erpFlag is false both hooks do nothing. Before a save, the already-stored version of each bill
 * is reloaded and its earlier write-back is reversed. After the save, the new values are written
 * back. The two calls must be paired in that order, otherwise quantities from a re-saved bill are
 * counted twice.
 */
package kd.scm.pur.opplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ScmcUtil;

/**
 * 采购收货处理工具类：对接ERP时收货单、收货退货单保存即反写采购订单
 */
public final class PurReceiptUtil {

    private PurReceiptUtil() {

    }

    /**
     * 保存前：未确认的订单更新为自动确认，并冲回单据已保存版本的反写数量
     */
    public static void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            Set<String> poEntryIds = new HashSet<>(16);
            // The primary keys collected here are used to reload the stored copies, so the
            // quantities reversed are the ones written last time, not the edited values in dyns.
            List<Object> ids = new ArrayList<>(dyns.length);
            for (DynamicObject dyn : dyns) {
                ids.add(dyn.getPkValue());
                for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                    poEntryIds.add(entry.getString("poentryid"));
                }
            }
            // dyns[0] supplies the bill type for the whole batch, so the array must be non-empty
            // and all bills must share one type.
            writeBack(BusinessDataServiceHelper.load(ids.toArray(), dyns[0].getDynamicObjectType()), false);
            PurOrderStatusUtil.changePurOrderStatus(PurOrderStatusUtil.getPurOrders(poEntryIds));
        }
    }

    /**
     * 保存后：按单据反写采购订单
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            writeBack(dyns, true);
            for (DynamicObject dyn : dyns) {
                // The modifier is reset to the creator after the write-back, on the objects passed
                // in.
                dyn.set("modifier", dyn.getDynamicObject("creator"));
            }
        }
    }

    // 收货单反写累计收货数量，收货退货单反写累计收货退货数量
    private static void writeBack(DynamicObject[] dyns, boolean isAdd) {
        List<DynamicObject> receipts = new ArrayList<>(dyns.length);
        List<DynamicObject> returns = new ArrayList<>(dyns.length);
        for (DynamicObject dyn : dyns) {
            (dyn.getBoolean("isreturn") ? returns : receipts).add(dyn);
        }
        if (!receipts.isEmpty()) {
            ScmcUtil.writeBackData(receipts.toArray(new DynamicObject[0]), isAdd ? "audit" : "delete");
        }
        if (!returns.isEmpty()) {
            PurReceiptReturnUtil.writeBackPoSumRecRetQty(returns, isAdd);
        }
    }
}
