// Replacement for the supply-chain common library (kd.scm.common): the stock bills' write-back to the purchase order
// rows they name in poentryid (自建渠道): a receipt (pur_receipt) writes sumreceiptqty, a receipt return
// (pur_receipt_return) sumrecretqty and, when its replenishtype is "1", sumrefundqty, a stock-in (pur_instock)
// suminstockqty, with the base quantities; "audit" adds the rows' quantities, any other operation takes them off.
// A return with an amount-controlled row is left out, as its audit (PurReceiptReturnAuditOp) leaves it out.
// Then the orders' confirm status (OrderUtil); saved.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ScmcUtil {

    public static void writeBackData(DynamicObject[] bills, String operation) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        boolean isReturn = "pur_receipt_return".equals(entity);
        String field = "pur_instock".equals(entity) ? "suminstock" : isReturn ? "sumrecret" : "sumreceipt";
        Map<String, BigDecimal> qtys = new HashMap<>();
        Map<String, BigDecimal> refundQtys = new HashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            if (isReturn && rows.stream().anyMatch(LineTypeUtil::isAmountLineTypeControlCriterion)) {
                continue;
            }
            boolean refund = isReturn && "1".equals(bill.getString("replenishtype"));
            for (DynamicObject row : rows) {
                String poEntryId = row.getString("poentryid");
                if (!poEntryId.trim().isEmpty()) {
                    BigDecimal qty = row.getBigDecimal("qty").abs();
                    qtys.merge(poEntryId, qty, BigDecimal::add);
                    if (refund) {
                        refundQtys.merge(poEntryId, qty, BigDecimal::add);
                    }
                }
            }
        }
        if (qtys.isEmpty()) {
            return;
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.qty", qtys.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                writeBack(row, field, qtys.get(poEntryId), operation);
                writeBack(row, "sumrefund", refundQtys.get(poEntryId), operation);
            }
        }
        OrderUtil.updateOrderCfmStatusByOrders(orders);
    }

    private static void writeBack(DynamicObject row, String field, BigDecimal qty, String operation) {
        if (qty == null) {
            return;
        }
        BigDecimal sum = row.getBigDecimal(field + "qty");
        sum = "audit".equals(operation) ? sum.add(qty) : sum.subtract(qty);
        row.set(field + "qty", sum);
        row.set(field + "baseqty", CommonUtil.getDesQtyConv(row.getDynamicObject("material"),
                row.getDynamicObject("unit"), sum, row.getDynamicObject("basicunit")));
    }
}
