/*
 * Works with sales delivery entries: one method totals audited delivered base quantity per order
 * entry, the other adjusts the linked delivery schedule entries' related out-stock quantity when
 * delivery rows are closed or reopened. The write-back loads all affected schedules in one query,
 * updates each entry and its base-unit conversion in memory, and saves them together.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 销售发货单帮助类
 */
public final class PurSalOutStockHelper {

    /**
     * 已审核销售发货单按订单分录(poentryid)汇总的基本数量
     *
     * @param poEntryIds 订单分录id
     * @return 订单分录id与发货基本数量的映射，未发货的分录不在其中
     */
    public static Map<String, BigDecimal> getSalOutStockBasicQty(List<String> poEntryIds) {
        Map<String, BigDecimal> basicQtyMap = new HashMap<>(poEntryIds.size());
        // Only audited delivery bills, billstatus C, are counted.
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds).and("billstatus", "=", "C");
        for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock",
                "materialentry.poentryid poentryid,materialentry.basicqty basicqty", filter.toArray())) {
            // merge sums several delivery lines pointing at the same order entry, e.g. 5 and 3 for
            // one poentryid give 8.
            basicQtyMap.merge(row.getString("poentryid"), row.getBigDecimal("basicqty"), BigDecimal::add);
        }
        return basicQtyMap;
    }

    /**
     * 行关闭或反关闭 -> 反写交货计划行(dsentryid)的关联出库数量：关闭减、反关闭加出库行未收货未入库的数量
     *
     * @param rows 销售发货单分录
     * @param isClose 关闭为true；反关闭为false
     */
    public static void writeBackRelateOutStockQty(List<DynamicObject> rows, Boolean isClose) {
        Map<String, BigDecimal> openQtyMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // The open quantity is qty minus the larger of received and stocked, e.g. qty 10,
            // received 4, stocked 6 gives 4.
            BigDecimal openQty = row.getBigDecimal("qty")
                    .subtract(row.getBigDecimal("sumreceiptqty").max(row.getBigDecimal("suminstockqty")));
            String dsEntryId = row.getString("dsentryid");
            // Rows with nothing open or without a schedule entry link are skipped, so fully
            // received lines leave the schedule unchanged.
            if (openQty.signum() > 0 && dsEntryId != null && !dsEntryId.trim().isEmpty()) {
                // Closing contributes a negative amount and reopening a positive one, summed per
                // schedule entry first; a null isClose counts as reopening.
                openQtyMap.merge(dsEntryId, Boolean.TRUE.equals(isClose) ? openQty.negate() : openQty, BigDecimal::add);
            }
        }
        // Returning here avoids loading and saving schedules when there is nothing to change.
        if (openQtyMap.isEmpty()) {
            return;
        }
        DynamicObject[] schedules = BusinessDataServiceHelper.load("scp_scheduledelivery",
                "materialentry.relateoutstockqty,materialentry.relateoutstockbaseqty,materialentry.material,"
                        + "materialentry.unit,materialentry.basicunit",
                new QFilter[] {new QFilter("materialentry.id", "in", new ArrayList<>(openQtyMap.keySet()))});
        for (DynamicObject schedule : schedules) {
            for (DynamicObject entry : schedule.getDynamicObjectCollection("materialentry")) {
                // Entries of a loaded schedule that are not in the map are left untouched.
                BigDecimal qty = openQtyMap.get(entry.getString("id"));
                if (qty != null) {
                    BigDecimal relateQty = entry.getBigDecimal("relateoutstockqty").add(qty);
                    entry.set("relateoutstockqty", relateQty);
                    // The base quantity is recomputed from the new total rather than adjusted by
                    // the delta.
                    entry.set("relateoutstockbaseqty", CommonUtil.getDesQtyConv(entry.getDynamicObject("material"),
                            entry.getDynamicObject("unit"), relateQty, entry.getDynamicObject("basicunit")));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(schedules);
    }
}
