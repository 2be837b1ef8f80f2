/*
 * Copies the values of a changed order bill onto the matching collaborative purchase orders, then
 * stores those orders. It also recomputes each row's delivery status and the header's delivery
 * status from the outbound quantities. Orders are loaded first by id. Rows are matched on a link
 * in which each order row's poentryid holds the id of the changed bill row. Each update method
 * saves the order it was given.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 订单变更生效后更新协同订单的工具类
 */
public final class PurOrderBillActiveToPurOrderOpUtil {

    /** 变更可改的分录字段 */
    private static final String[] CHANGE_FIELDS = {"qty", "basicqty", "price", "taxprice", "taxrate", "amount", "tax",
        "taxamount", "deliverdate"};

    /**
     * 按id加载协同订单，没有可用数据时返回null
     */
    public static DynamicObject[] getAvailableOrderS(List<Long> orderPks, String selectProperties) {
        // An empty result is returned as null rather than an empty array, so callers must check
        // for null before iterating.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", selectProperties,
                new QFilter("id", "in", orderPks).toArray());
        return orders.length == 0 ? null : orders;
    }

    /**
     * 把变更后的单据分录值写到协同订单对应的分录（协同订单分录的poentryid为变更单据分录id）
     */
    public static void updatepurorder(DynamicObject bill, DynamicObject order) {
        // Indexes the changed bill's rows by their id string, so each order row needs one map
        // lookup instead of a nested scan.
        Map<String, DynamicObject> changedRows = new HashMap<>(16);
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            changedRows.put(row.getString("id"), row);
        }
        for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
            DynamicObject changed = changedRows.get(row.getString("poentryid"));
            // An order row whose poentryid matches no changed row keeps its current values.
            if (changed == null) {
                continue;
            }
            for (String field : CHANGE_FIELDS) {
                // A field is copied only if the changed row's type has that property, so a bill
                // type that lacks, say, deliverdate does not clear the order's value.
                if (changed.containsProperty(field)) {
                    row.set(field, changed.get(field));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {order});
    }

    /**
     * 按出库数量更新物流状态：A未发货，B部分发货，C全部发货
     */
    public static void updateOrderLogstatus(DynamicObject order) {
        boolean allNone = true;
        boolean allDone = true;
        for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
            BigDecimal outQty = row.getBigDecimal("sumoutstockqty");
            // With qty 10, an outbound quantity of 0 or less gives A, 4 gives B, and 10 or 12
            // gives C, because any quantity at or above qty counts as fully shipped.
            String status = outQty.signum() <= 0 ? "A" : outQty.compareTo(row.getBigDecimal("qty")) >= 0 ? "C" : "B";
            row.set("rowlogstatus", status);
            allNone &= "A".equals(status);
            allDone &= "C".equals(status);
        }
        // The header is A only if every row is A, and C only if every row is C; any mix gives B.
        // An order with no rows leaves both flags true, so it gets A.
        order.set("logstatus", allNone ? "A" : allDone ? "C" : "B");
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {order});
    }
}
