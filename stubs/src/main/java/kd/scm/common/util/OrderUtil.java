// Replacement for the supply-chain common library (kd.scm.common): purchase order helpers, called members only.
// Confirm status: a confirmed (B, auto C) or finished (F) order is finished when every row is done; a finished one that
// is not goes back to confirmed (B). A row is done when max(out-stock, received - receipt-returned, stocked in -
// stock-returned) covers qty + replenish qty.
// Mall orders: an order row made from a mall order row names it in srcentryid (mal_order.entryentity.id).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class OrderUtil {
    private static final String[] MAL_QTY_FIELDS = {"sumoutstockqty", "sumreceiptqty", "sumrecretqty", "suminstockqty",
        "suminstockretqty"};

    public static DynamicObject[] getOrdersByPoEntryIdS(String selectProperties, Collection<String> poEntryIds) {
        return BusinessDataServiceHelper.load("pur_order", selectProperties,
                new QFilter("materialentry.poentryid", "in", poEntryIds).toArray());
    }

    /** Sets the orders' confirm status from their rows (not saved). */
    public static void updateOrderCfmStatus(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            String status = order.getString("cfmstatus");
            if (!"B".equals(status) && !"C".equals(status) && !"F".equals(status)) {
                continue;
            }
            boolean done = true;
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal delivered = row.getBigDecimal("sumoutstockqty")
                        .max(row.getBigDecimal("sumreceiptqty").subtract(row.getBigDecimal("sumrecretqty")))
                        .max(row.getBigDecimal("suminstockqty").subtract(row.getBigDecimal("suminstockretqty")));
                done &= delivered.compareTo(row.getBigDecimal("qty").add(row.getBigDecimal("sumrefundqty"))) >= 0;
            }
            order.set("cfmstatus", done ? "F" : "F".equals(status) ? "B" : status);
        }
    }

    /** Sets the confirm status of the orders holding the rows (poentryid) whose received quantities changed. */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds, boolean isReceipt) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject order : orders) {
            if (order.getDynamicObjectCollection("materialentry").stream()
                    .anyMatch(row -> poEntryIds.contains(row.getString("poentryid")))) {
                changed.add(order);
            }
        }
        updateOrderCfmStatus(changed.toArray(new DynamicObject[0]));
    }

    /** Sets the orders' confirm status from their rows and saves them. */
    public static void updateOrderCfmStatusByOrders(DynamicObject[] orders) {
        updateOrderCfmStatus(orders);
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }

    /** Copies the order rows' quantities onto the mall order rows they were made from. */
    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        Map<String, DynamicObject> orderRows = new HashMap<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                orderRows.put(row.getString("srcentryid"), row);
            }
        }
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "entryentity.id",
                new QFilter("entryentity.id", "in", new ArrayList<>(orderRows.keySet())).toArray());
        for (DynamicObject malOrder : malOrders) {
            for (DynamicObject malRow : malOrder.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = orderRows.get(malRow.getString("id"));
                if (row != null) {
                    for (String field : MAL_QTY_FIELDS) {
                        malRow.set(field, row.getBigDecimal(field));
                    }
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(malOrders);
    }
}
