/*
 * Static pass-through to PurOrderBillHelper. One call finds the unconfirmed purchase orders linked
 * to a set of order entry ids, and the other marks the orders it is given as auto-confirmed.
 * PurReceiptUtil uses them in that order.
 */
package kd.scm.pur.opplugin.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * 采购订单状态处理工具类
 */
public final class PurOrderStatusUtil {

    private PurOrderStatusUtil() {

    }

    /**
     * 查询关联指定分录且未确认的采购订单
     */
    public static DynamicObject[] getPurOrders(Set<String> poEntryIds) {
        return PurOrderBillHelper.getUnConfirmOrder(poEntryIds);
    }

    /**
     * 更新采购订单状态为自动确认
     */
    public static void changePurOrderStatus(DynamicObject[] poOrders) {
        PurOrderBillHelper.changePurOrderStatus(poOrders);
    }
}
