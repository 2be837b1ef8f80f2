// Replacement for the supply-chain common library (kd.scm.common): the stock bills' write-back to the purchase order
// rows they name in poentryid (自建渠道): a receipt (pur_receipt) writes sumreceiptqty, a receipt return
// (pur_receipt_return) sumrecretqty, a stock-in (pur_instock) suminstockqty, with the base quantities; "audit" adds
// the rows' quantities, any other operation takes them off. Then the orders' confirm status (OrderUtil); saved.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ScmcUtil {

    public static void writeBackData(DynamicObject[] bills, String operation) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        String field = "pur_instock".equals(entity) ? "suminstock"
                : "pur_receipt_return".equals(entity) ? "sumrecret" : "sumreceipt";
        Map<String, BigDecimal> qtys = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                    qtys.merge(poEntryId, row.getBigDecimal("qty").abs(), BigDecimal::add);
                }
            }
        }
        if (qtys.isEmpty()) {
            return;
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.qty", qtys.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = qtys.get(row.getString("poentryid"));
                if (qty == null) {
                    continue;
                }
                BigDecimal sum = row.getBigDecimal(field + "qty");
                sum = "audit".equals(operation) ? sum.add(qty) : sum.subtract(qty);
                row.set(field + "qty", sum);
                row.set(field + "baseqty", CommonUtil.getDesQtyConv(row.getDynamicObject("material"),
                        row.getDynamicObject("unit"), sum, row.getDynamicObject("basicunit")));
            }
        }
        OrderUtil.updateOrderCfmStatusByOrders(orders);
    }
}
