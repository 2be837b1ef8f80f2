/*
 * Moves quantities or tax amounts between purchase-order rows and the documents that follow them
 * when those documents are closed or reopened. The assemble methods trace one row back through the
 * bill-flow tracker to its source order row and work out what is still outstanding on it. They add
 * that figure into a map keyed by order row id and record the order bill id in a set. The
 * write-back methods then load those orders, take the mapped figure off each matched row on close
 * or put it back on open, and save the orders. Callers must fill the set and map before writing
 * back, as reverseWrite and reverseWriteAcceptTaxAmount do.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;

public class PurSaloutstockUtil {

    private static final String MATERIALENTRY = "materialentry";

    private PurSaloutstockUtil() {

    }

    /**
     * Only order rows whose id is a key of minvalueMap change. Order status is refreshed before
     * the save, so the saved orders carry the recomputed status.
     */
    public static void writeBack(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, boolean isClose) {

        // 加载采购订单
        DynamicObject[] purOrders = queryOrder(srcIdSet);
        for (DynamicObject purOrder : purOrders) {
            DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection(MATERIALENTRY);
            for (DynamicObject col : materialentry) {
                long entryid = col.getLong("id");
                if (!minvalueMap.containsKey(entryid)) {
                    continue;
                }
                BigDecimal shortHarvestValue = minvalueMap.get(entryid);
                BigDecimal sumoutstockqty = col.getBigDecimal("sumoutstockqty");  //累计出库数量
                BigDecimal relateoutstockqty = col.getBigDecimal("relateoutstockqty");  //关联出库数量

                // On close the outstanding value comes off both totals, and on open it goes back.
                // For example, sumoutstockqty 10 with a value of 4 gives 6 on close and 14 on
                // open.
                if (isClose) {
                    sumoutstockqty = sumoutstockqty.subtract(shortHarvestValue); //累计出库数量
                    relateoutstockqty = relateoutstockqty.subtract(shortHarvestValue); //关联出库数量
                } else {
                    sumoutstockqty = sumoutstockqty.add(shortHarvestValue); //累计出库数量
                    relateoutstockqty = relateoutstockqty.add(shortHarvestValue);  //关联出库数量
                }

                // Both base quantities below are converted from the new purchase-unit totals
                // rather than adjusted by the delta.
                DynamicObject unitObj = col.getDynamicObject("unit");
                DynamicObject basicUnitObj = col.getDynamicObject("basicunit");
                DynamicObject materialObj = col.getDynamicObject("material");

                //计算基本单位数量
                BigDecimal sumoutstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumoutstockqty, basicUnitObj);
                //计算基本单位数量
                BigDecimal relateoutstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, relateoutstockqty, basicUnitObj);

                col.set("sumoutstockqty", sumoutstockqty); //采购订单单据行的累计出库数量
                col.set("relateoutstockqty", relateoutstockqty); //采购订单单据行的关联出库数量

                col.set("sumoutstockbaseqty", sumoutstockbaseqty); //采购订单单据行的累计出库基本数量
                col.set("relateoutstockbaseqty", relateoutstockbaseqty); //采购订单单据行的关联出库基本数量
            }
        }
        //更新采购订单状态
        OrderUtil.updateOrderCfmStatus(purOrders);
        //采购订单持久化
        SRMStoreDataTraceHelper.saveStoreData(purOrders);
    }

    // 加载采购订单
    public static DynamicObject[] queryOrder(Set<Long> srcIdSet) {
        // Loads whole pur_order bills by primary key using the cached entity type, so every field
        // of the order and its rows is available to the write-back methods.
        return BusinessDataServiceHelper.load(srcIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pur_order"));
    }

    /**
     * 出库单关闭或开启 -> 反写 采购订单
     * 
     * @param dataEntities
     * @param isClose 关闭为true；开启为false
     */
    public static void reverseWrite(List<ExtendedDataEntity> dataEntities, boolean isClose) {
        // Each call starts with a fresh id set and map, so figures from separate calls never mix.
        HashSet<Long> srcIdSet = new HashSet<>();
        HashMap<Long, BigDecimal> minvalueMap = new HashMap<>();
        dealParam(dataEntities, srcIdSet, minvalueMap);
        writeBack(srcIdSet, minvalueMap, isClose);
    }

    /**
     * Each data entity here is a single material row, not a whole bill; assembleParam reads its
     * parent to get the bill id. No relation map is kept.
     */
    public static void dealParam(List<ExtendedDataEntity> dataEntities, HashSet<Long> srcIdSet,
            HashMap<Long, BigDecimal> minvalueMap) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject materialentry = dataEntity.getDataEntity();
            assembleParam(srcIdSet, minvalueMap, materialentry, null);
        }

    }

    /**
     * Works on one row per call, making one tracker lookup for its source rows and one for its
     * source bills.
     */
    public static void assembleParam(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, DynamicObject materialentry, HashMap<Long, Long> relationMap) {
        Long entryId = materialentry.getLong("id");
        Long billId = ((DynamicObject) materialentry.getParent()).getLong("id");
        Set<Long> billIds = new HashSet<>(1);
        billIds.add(billId);
        Set<Long> entryIds = new HashSet<>(1);
        entryIds.add(entryId);

        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds("scp_saloutstock", "materialentry", billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
        // Source bills of every kind come back, but only pur_order and scp_order ids are kept, so
        // source rows from other bill types are skipped below.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("scp_saloutstock", billIds.toArray(new Long[0]));
        HashSet<Long> orderIdSet = new HashSet<>();
        Set<Map.Entry<String, HashSet<Long>>> entries = sourceBills.entrySet();
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String key = entry.getKey();
            if (!"pur_order".equals(key) && !"scp_order".equals(key)) {
                // 不是采购订单
                continue;
            }
            orderIdSet.addAll(entry.getValue());
        }

        // With no source rows at all, nothing is recorded for this row.
        if (!bfRowList.isEmpty()) {
            // If no source row belongs to a kept order, both ids stay 0 and the figure below is
            // recorded under 0.
            Long srcbillid = 0L;
            Long srcentryid = 0L;
            for (BFRow row : bfRowList) {
                Long srcId = row.getSId().getBillId();
                if (orderIdSet.contains(srcId)) {
                    // 来源采购订单
                    srcbillid = srcId;
                    srcentryid = row.getSId().getEntryId();
                    // Stops at the first row from a kept order, so a row linked to several order
                    // rows writes back to only one of them.
                    break;
                }
            }
            BigDecimal qty = materialentry.getBigDecimal("qty");
            BigDecimal sumreceiptqty = materialentry.getBigDecimal("sumreceiptqty");
            // Missing receipt or in-stock totals count as zero.
            sumreceiptqty = sumreceiptqty == null ? BigDecimal.ZERO : sumreceiptqty;
            BigDecimal suminstockqty = materialentry.getBigDecimal("suminstockqty");
            suminstockqty = suminstockqty == null ? BigDecimal.ZERO : suminstockqty;
            BigDecimal notInStockQty = qty.subtract(suminstockqty);
            BigDecimal notReceiptQty = qty.subtract(sumreceiptqty);
            // Returns early only when both remainders are zero. If only one is zero, the smaller
            // remainder is still recorded, and that can be zero.
            if (BigDecimal.ZERO.compareTo(notInStockQty) == 0 && BigDecimal.ZERO.compareTo(notReceiptQty) == 0) {
                // 已全部收货且全部入库，无剩余数量可反写
                return;
            }

            srcIdSet.add(srcbillid);
            // The smaller remainder is written back. For example, qty 10, suminstockqty 4 and
            // sumreceiptqty 7 give remainders of 6 and 3, so 3 is used.
            BigDecimal minSubtract = notInStockQty.min(notReceiptQty);
            // Rows that map to the same order row add up; for example, 3 and 2 give 5 for that
            // order row.
            BigDecimal sumMinValue = minvalueMap.get(srcentryid);
            if (sumMinValue != null) {
                minvalueMap.put(srcentryid, sumMinValue.add(minSubtract));
            } else {
                minvalueMap.put(srcentryid, minSubtract);
            }
            // When relationMap is given, it maps this row's id to its source order row id.
            if (relationMap != null) {
                relationMap.put(materialentry.getLong("id"), srcentryid);
            }
        }
    }

    /**
     * 关闭或开启 -> 反写关联采购订单的累计结算含税金额
     * 
     * @param dataEntities
     * @param isClose 关闭为true；开启为false
     */
    public static void reverseWriteAcceptTaxAmount(DynamicObject[] dataEntities, boolean isClose) {

        HashSet<Long> srcIdSet = new HashSet<Long>();
        HashMap<Long, BigDecimal> minvalueMap = new HashMap<Long, BigDecimal>();
        for (DynamicObject dataEntity : dataEntities) {

            Long billId = (Long) dataEntity.getPkValue();
            assembleParamByAcceptTaxAmount(billId, srcIdSet, minvalueMap, dataEntity, null);
        }

        writeBackAcceptTaxAmount(srcIdSet, minvalueMap, isClose);
    }

    /**
     * Matches rows the same way as writeBack, but works on the settled tax amount totals, with no
     * unit conversion and no order status refresh before the save.
     */
    private static void writeBackAcceptTaxAmount(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, boolean isClose) {

        // 加载采购订单
        DynamicObject[] purOrders = queryOrder(srcIdSet);
        for (DynamicObject purOrder : purOrders) {
            DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection(MATERIALENTRY);
            for (DynamicObject col : materialentry) {
                long entryid = col.getLong("id");
                if (!minvalueMap.containsKey(entryid)) {
                    continue;
                }
                BigDecimal shortHarvestValue = minvalueMap.get(entryid);
                //累计结算含税金额
                BigDecimal sumapaccepttaxamount = col.getBigDecimal("sumapaccepttaxamount");
                //累计关联结算含税金额
                BigDecimal relateapaccepttaxamount = col.getBigDecimal("relateapaccepttaxamount");

                // For example, sumapaccepttaxamount 100 with a value of 70 gives 30 on close and
                // 170 on open.
                if (isClose) {
                    sumapaccepttaxamount = sumapaccepttaxamount.subtract(shortHarvestValue); //累计结算含税金额
                    relateapaccepttaxamount = relateapaccepttaxamount.subtract(shortHarvestValue); //累计关联结算含税金额
                } else {
                    sumapaccepttaxamount = sumapaccepttaxamount.add(shortHarvestValue); //累计结算含税金额
                    relateapaccepttaxamount = relateapaccepttaxamount.add(shortHarvestValue);  //累计关联结算含税金额
                }
                col.set("sumapaccepttaxamount", sumapaccepttaxamount); //采购订单单据行的累计结算含税金额
                col.set("relateapaccepttaxamount", relateapaccepttaxamount); //采购订单单据行的累计关联结算含税金额
            }
        }
        //采购订单持久化
        SRMStoreDataTraceHelper.saveStoreData(purOrders);
    }

    /**
     * @param relationMap 关联采购订单分录<采购订单分录Id,当前分录Id>
     */
    public static void assembleParamByAcceptTaxAmount(Long billId, Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, DynamicObject materialentry,
            HashMap<Long, Long> relationMap) {
        Long entryId = materialentry.getLong("id");
        Set<Long> billIds = new HashSet<>(1);
        billIds.add(billId);
        Set<Long> entryIds = new HashSet<>(1);
        entryIds.add(entryId);
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds("scp_accept_apply", "materialentry",
                billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
        if (!bfRowList.isEmpty()) {
            BFRow bfRow = bfRowList.get(0);
            long srcbillid = bfRow.getSId().getBillId();// 采购订单id
            long srcentryid = bfRow.getSId().getEntryId();// 采购订单分录id
            BigDecimal taxamount = materialentry.getBigDecimal("taxamount"); //含税金额
            BigDecimal sumaccepttaxamount = materialentry.getBigDecimal("sumaccepttaxamount"); //累计结算含税金额
            sumaccepttaxamount = sumaccepttaxamount == null ? BigDecimal.ZERO : sumaccepttaxamount;
            // taxamount 100 with sumaccepttaxamount 30 leaves 70 to write back. A zero remainder
            // records nothing, but a negative one is still recorded.
            BigDecimal notAcceptTaxAmount = taxamount.subtract(sumaccepttaxamount);
            if (BigDecimal.ZERO.compareTo(notAcceptTaxAmount) == 0) {
                return;
            }
            srcIdSet.add(srcbillid);
            BigDecimal sumMinValue = minvalueMap.get(srcentryid);
            if (sumMinValue != null) {
                minvalueMap.put(srcentryid, sumMinValue.add(notAcceptTaxAmount)); //以分录id为key
            } else {
                minvalueMap.put(srcentryid, notAcceptTaxAmount);
            }
            // When several rows share one order row, a later row replaces the earlier one in
            // relationMap.
            if (relationMap != null) {
                relationMap.put(srcentryid, materialentry.getLong("id")); //采购订单分录id，当前分录id
            }
        }

    }

}
