/*
 * Writes the quantities of receipt-return bills back onto the purchase order rows they come from.
 * Rows are first summed per order entry id, with a second sum for bills that resend goods. The
 * orders holding those entries are then loaded, each entry's running quantity and its base-unit
 * figure are updated, and the orders' confirm status is recalculated.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.StringUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 采购收货退货处理工具类
 */
public final class PurReceiptReturnUtil {

    private PurReceiptReturnUtil() {

    }

    /**
     * 反写采购订单累计收货退货数量（补货方式为重发时同时反写累计补货数量）
     *
     * @param returns 收货退货单
     * @param isAdd 累加为true；累减为false
     */
    public static void writeBackPoSumRecRetQty(List<DynamicObject> returns, boolean isAdd) {
        // Keyed by poentryid, so several rows of one order entry, whether in one bill or many, add
        // up under the same key.
        Map<String, BigDecimal> recRetQtyMap = new HashMap<>(16);
        Map<String, BigDecimal> refundQtyMap = new HashMap<>(16);
        for (DynamicObject obj : returns) {
            boolean reSend = "1".equals(obj.getString("replenishtype"));
            for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                if (StringUtils.isNotBlank(poEntryId)) {
                    // abs makes the sign of the return quantity irrelevant. A row of -2 adds 2
                    // when isAdd is true and subtracts 2 when it is false.
                    BigDecimal qty = entry.getBigDecimal("qty").abs();
                    qty = isAdd ? qty : qty.negate();
                    recRetQtyMap.merge(poEntryId, qty, BigDecimal::add);
                    // Only bills with replenishtype 1 also count toward the refund sum.
                    if (reSend) {
                        refundQtyMap.merge(poEntryId, qty, BigDecimal::add);
                    }
                }
            }
        }
        // Nothing to write back, so no orders are loaded.
        if (recRetQtyMap.isEmpty()) {
            return;
        }
        DynamicObject[] poDyns = OrderUtil.getOrdersByPoEntryIdS("id,billno,cfmstatus,materialentry.sumrecretqty,"
                + "materialentry.sumrecretbaseqty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty,"
                + "materialentry.poentryid,materialentry.material,materialentry.unit,materialentry.basicunit",
                recRetQtyMap.keySet());
        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                // Entries of the loaded orders that no return touched get null, and addQty leaves
                // them alone.
                addQty(entry, "sumrecret", recRetQtyMap.get(poEntryId));
                addQty(entry, "sumrefund", refundQtyMap.get(poEntryId));
            }
        }
        //更新采购订单状态
        OrderUtil.updateOrderCfmStatusByOrders(poDyns);
    }

    private static void addQty(DynamicObject entry, String field, BigDecimal qty) {
        if (qty == null) {
            return;
        }
        // The base quantity is converted from the new total, not the increment, so it matches the
        // stored total after every call.
        BigDecimal sumQty = entry.getBigDecimal(field + "qty").add(qty);
        entry.set(field + "qty", sumQty);
        entry.set(field + "baseqty", CommonUtil.getDesQtyConv(entry.getDynamicObject("material"),
                entry.getDynamicObject("unit"), sumQty, entry.getDynamicObject("basicunit")));
    }
}
