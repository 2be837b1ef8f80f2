/*
 * Answers purchase-order questions for the receipt, return and stock-out flows, and closes order
 * lines. Both return-data entry points build an "in" filter on a material-entry id field and hand
 * it to getData. getData queries pur_order rows, turns each row's returned quantities into
 * amounts, taxes and local-currency values, and keys the results by the chosen id field.
 * Cancelling loads the matching orders and marks the matched lines with entrystatus "B", the
 * closer and the close time. It then closes each order header whose lines all carry that status
 * and saves the orders.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.pur.business.PurBillHelper;
import kd.scm.pur.business.PurOrderBillHelper;

public class PurOrderService implements IPurOrderService {

    /**
     * 收退货单调用，按采购单分录id统计已退货数量及对应的金额、税额、本位币金额。
     */
    @Override
    public Map<String, Map<String, BigDecimal>> collectDataForReceiptAndReturn(Set<String> poEntryIds) {
        // Results are keyed by poentryid, so callers look up returned totals by purchase-order
        // entry id.
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds);
        return getData(poEntryIds, filter, "poentryid");
    }

    /**
     * Works like the method above, but matches and keys the result by the source-bill entry id
     * (srcentryid) instead of the order entry id.
     */
    public Map<String, Map<String, BigDecimal>> getDataForReceiptAndReturn(Set<String> srcentryIds) {
        QFilter filter = new QFilter("materialentry.srcentryid", "in", srcentryIds);
        return getData(srcentryIds, filter, "srcentryid");
    }

    /**
     * 按所选行校验采购单分录是否可销售出库
     */
    public Map<Long, Boolean> verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        // Groups the selected list rows into a map from bill id to entry ids before the helper
        // checks them; the helper's answer is returned as is.
        Map<Long, Collection<Long>> checkMap = PurBillHelper.assembleBillOfEntry(selectedRows);
        return PurOrderBillHelper.verifyCanSalOutStock(checkMap);
    }

    // 根据采购单分录或源单单据分录id集合，查询处理出物料分录已退货数以及对应的金额、税额
    private Map<String, Map<String, BigDecimal>> getData(Set<String> srcentryIds, QFilter filter,
            String entryfields) {
        Map<String, Map<String, BigDecimal>> res = new HashMap<>();
        // Header fields loccurr, curr and org feed the exchange-rate lookup. The entry fields
        // include both poentryid and srcentryid so that entryfields can pick either as the key,
        // plus the unit prices and the cumulative return quantities used below.
        String selectFields = "id,loccurr.id,curr.id,org.id,"
                + "materialentry.id,materialentry.pobillid,materialentry.poentryid,materialentry.srcentryid,materialentry.qty,"
                + "materialentry.amount,materialentry.tax,materialentry.taxamount,materialentry.sumrecretqty,materialentry.suminstockretqty,"
                + "materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.locamount,materialentry.loctax,materialentry.loctaxamount,"
                        + "materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,"
                        + "materialentry.price,materialentry.taxprice,materialentry.sumrecretbaseqty,"
                        + "materialentry.suminstockretbaseqty";
        // Caches one exchange rate per pobillid, so the rate lookup runs once per order rather
        // than once per row; later rows of the same order reuse the first rate found.
        Map<String, BigDecimal> poBillIdExChangeRateMap = new HashMap<>(srcentryIds.size());
        // try-with-resources closes the DataSet even if the row callback throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceService.class.getName(), "pur_order",
                selectFields, new QFilter[] { filter }, null)) {
            ds.forEach(row -> {
                String poBillId = row.getString("materialentry.pobillid");
                BigDecimal exChangeRate = poBillIdExChangeRateMap.get(poBillId);
                if (exChangeRate == null) {
                    exChangeRate = ExchangeHelper.getExChangeRateByOrg(row.getLong("loccurr.id"),
                            row.getLong("curr.id"),
                            row.getLong("org.id"));
                    poBillIdExChangeRateMap.put(poBillId, exChangeRate);
                }
                // entryfields is "poentryid" or "srcentryid", chosen by the caller, so the map key
                // always follows the caller's filter field.
                String rowEntryfields = row.getString("materialentry." + entryfields);
                // A later row with the same key reuses the same inner map and overwrites its
                // values rather than adding to them.
                res.putIfAbsent(rowEntryfields, new HashMap<>());
                Map<String, BigDecimal> rowMap = res.get(rowEntryfields);
                rowMap.put("qty", row.getBigDecimal("materialentry.qty"));
                // Amounts are derived from unit prices times the returned quantity, not read from
                // stored totals. With taxprice 11.3, price 10, sumrecretqty 2 and rate 7:
                // tax-inclusive 22.6, amount 20, tax 2.6, and local values 140, 18.2 and 158.2.
                BigDecimal sumrecretqty = row.getBigDecimal("materialentry.sumrecretqty");
                rowMap.put("sumrecretqty", sumrecretqty);
                rowMap.put("sumrecretbaseqty", row.getBigDecimal("materialentry.sumrecretbaseqty"));
                // The in-stock return figures below use the same formulas, with suminstockretqty
                // in place of sumrecretqty.
                BigDecimal suminstockretqty = row.getBigDecimal("materialentry.suminstockretqty");
                rowMap.put("suminstockretqty", suminstockretqty);
                rowMap.put("suminstockretbaseqty", row.getBigDecimal("materialentry.suminstockretbaseqty"));
                // 已出库退货价税合计
                BigDecimal sumrecrettaxamount = row.getBigDecimal("materialentry.taxprice").multiply(sumrecretqty);
                rowMap.put("sumrecrettaxamount", sumrecrettaxamount);
                // 已出库退货金额
                BigDecimal sumrecretamount = row.getBigDecimal("materialentry.price").multiply(sumrecretqty);
                rowMap.put("sumrecretamount", sumrecretamount);
                // 已出库退货税额
                rowMap.put("sumrecrettax", sumrecrettaxamount.subtract(sumrecretamount));
                // 已出库退货本位币金额
                rowMap.put("sumrecretlocamount", sumrecretamount.multiply(exChangeRate));
                // 已出库退货本位币税额
                rowMap.put("sumrecretloctax",
                        sumrecrettaxamount.subtract(sumrecretamount).multiply(exChangeRate));
                // 已出库退货本位币价税合计
                rowMap.put("sumrecretloctaxamount", sumrecrettaxamount.multiply(exChangeRate));
                // 已入库退货
                // 已入库退货价税合计
                BigDecimal suminstockrettaxamount = row.getBigDecimal("materialentry.taxprice")
                        .multiply(suminstockretqty);
                rowMap.put("suminstockrettaxamount", suminstockrettaxamount);
                // 已入库退货金额
                BigDecimal suminstockretamount = row.getBigDecimal("materialentry.price").multiply(suminstockretqty);
                rowMap.put("suminstockretamount", suminstockretamount);
                // 已入库退货税额
                rowMap.put("suminstockrettax", suminstockrettaxamount.subtract(suminstockretamount));
                // 已入库退货本位币金额
                rowMap.put("suminstockretlocamount", suminstockretamount.multiply(exChangeRate));
                // 已入库退货本位币税额
                rowMap.put("suminstockretloctax",
                        suminstockrettaxamount.subtract(suminstockretamount).multiply(exChangeRate));
                // 已入库退货本位币价税合计
                rowMap.put("suminstockretloctaxamount", suminstockrettaxamount.multiply(exChangeRate));
            });
        }
        // Ids that match no row are absent from the map, so callers must handle missing keys.
        return res;
    }

    /**
     * 取消采购订单 修改采购订单分录及单头状态
     * 
     * @param srcEntryIds 订单物料分录ID
     */
    public void cancelOrderUpdateStatus(Collection<String> srcEntryIds) {
        // Loads only the fields this method reads or writes. An order is matched through any line
        // whose srcentryid is in the set, so the order's other lines are loaded too and later
        // decide the header status.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "materialentry.rowlogstatus,materialentry.rowcloser,materialentry.rowclosedate,materialentry.srcentryid,materialentry.entrystatus,billstatus,cfmstatus",
                new QFilter[] { new QFilter("materialentry.srcentryid", "in", srcEntryIds) });
        Long userId = null;
        // If reading the current user throws a RuntimeException, it is caught and user id 1 is
        // recorded as the closer.
        try {
            userId = RequestContext.get().getCurrUserId();
        } catch (RuntimeException runtimeException) {
            userId = 1L;
        }

        // A single timestamp is taken, so every line closed in this call gets the same close date.
        Date now = TimeServiceHelper.now();

        for (DynamicObject bill : orders) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : entryCol) {
                // Lines already at "B" are left alone so their existing closer and close date
                // survive, and lines whose srcentryid is not in the set are not touched.
                if (srcEntryIds.contains(row.getString("srcentryid")) && !"B".equals(row.getString("entrystatus"))) {
                    row.set("entrystatus", "B");
                    row.set("rowcloser", userId);
                    row.set("rowclosedate", now);
                }
            }
        }
        // 更新单头状态
        for (DynamicObject bill : orders) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
            // The header closes only when every line, including lines outside srcEntryIds, has
            // entrystatus "B"; one line with another status leaves the header unchanged.
            boolean isAllCancel = true;
            for (DynamicObject row : entryCol) {
                if (!"B".equals(row.getString("entrystatus"))) {
                    isAllCancel = false;
                    break;
                }
            }
            if (isAllCancel) {
                // Closing the header also clears cfmstatus.
                bill.set("billstatus", BillStatusEnum.CLOSED.getVal());
                bill.set("cfmstatus", "");
            }
        }
        // All loaded orders are saved in one call, whether or not any of their fields changed.
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }

}
