/*
 * Takes receipt line quantities through a distributed-transaction entry point and writes the new
 * base quantities onto matching purchase receipt rows. It then re-derives the receipt totals held
 * on the related purchase order rows and sales outbound rows. Control runs from doExecute into
 * updateReceiptBasicQty, which builds lookup maps from the input and then rewrites pur_receipt
 * bills. Next it sums base quantities per order entry across receipts and pushes those sums to
 * pur_order rows, and pushes input-based sums to pur_saloutstock rows. Each group of changed bills
 * is passed to SRMStoreDataTraceHelper.updateStoreData, and each unit quantity is converted from
 * its base quantity by CommonUtil.getDesQtyConv.
 */
package kd.scm.pur.service.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.pur.service.IPurReceiptBillService;

/**
 * Holds no instance state, only the static logger, so one instance can serve repeated calls.
 */
public final class PurReceiptBillService extends BaseECService implements IPurReceiptBillService {

    private static final Log log = LogFactory.getLog(PurReceiptBillService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws KDException {
        CommonDtxResponse result = new CommonDtxResponse();
        if (param instanceof CommonParam) {
            Map<String, Object> mapAll = ((CommonParam) param).getAll();
            Object purReceiveRowDataListParam = mapAll.get("purReceiveRowDataListParam");
            this.updateReceiptBasicQty((List<Map<String, String>>) purReceiveRowDataListParam);
            // Success is reported only when the update returns normally; any exception from it
            // propagates instead of producing a failure response.
            result.put("success", Boolean.TRUE);
            result.put("message", "ok");
            return result;
        } else {
            // Any other parameter type is logged as a warning and rejected with error code
            // VERIFYSERVICE_CODE_002.
            String errorMessage = ResManager.loadKDString("接口参数异常", "PurReceiptBillService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify" + errorMessage + "参数必须是一个kd.bos.kdtx.common.CommonParam");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }

    /**
     * Each input map supplies billpk, entrypk, basicqty and optionally srcsysbillentryid. These
     * map, in turn, to receipt rows' srcbillid and srcentryid and to sales outbound entry ids.
     */
    @Override
    public void updateReceiptBasicQty(List<Map<String, String>> purReceiveRowDataListParam) {
        // Distinct source bill keys, used only to find the receipts whose entries reference them.
        Set<String> srcBillPks = new HashSet<>(56);
        // Keyed by entrypk and later matched against receipt rows' srcentryid; if entrypk repeats,
        // the last basicqty wins.
        Map<String, BigDecimal> entryPkMapBasicQty = new HashMap<>(56);
        // Summed per srcsysbillentryid, e.g. two input rows for entry 7 with basicqty 3 and 2 give
        // 7 -> 5, later matched to pur_saloutstock entry ids.
        Map<Long, BigDecimal> poEntryStockQtyMap = new HashMap<>(56);
        for (Map<String, String> dataMap : purReceiveRowDataListParam) {
            String billPk = dataMap.get("billpk");
            srcBillPks.add(billPk);
            String entryPk = dataMap.get("entrypk");
            String basicQtyString = dataMap.get("basicqty");
            // A null or non-numeric basicqty throws here, so the whole call aborts before any bill
            // is touched.
            BigDecimal basicQty = new BigDecimal(basicQtyString);
            String srcSysBillEntryIdString = dataMap.get("srcsysbillentryid");
            entryPkMapBasicQty.put(entryPk, basicQty);
            // Null, empty and "0" ids are skipped; other non-numeric text still makes parseLong
            // throw.
            if (checkValue(srcSysBillEntryIdString)) {
                Long srcSysBillEntryId = Long.parseLong(srcSysBillEntryIdString);
                BigDecimal stepBasicQty = poEntryStockQtyMap.get(srcSysBillEntryId);
                if (stepBasicQty == null) {
                    stepBasicQty = basicQty;
                } else {
                    stepBasicQty = stepBasicQty.add(basicQty);
                }
                poEntryStockQtyMap.put(srcSysBillEntryId, stepBasicQty);
            }
        }
        Set<Long> billIds = new HashSet<>(56);
        // Finds the distinct receipt ids whose material entries carry one of the input bill keys.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_receipt", "id", new QFilter[]{new QFilter("materialentry.srcbillid", "in", srcBillPks)}, "id")) {
            DataSet groupDataSet = dataSet.groupBy(new String[]{"id"}).finish();
            while (groupDataSet.hasNext()) {
                Row row = groupDataSet.next();
                billIds.add(row.getLong("id"));
            }
            groupDataSet.close();
        }
        // When no receipt matches, nothing below runs, so order and sales outbound totals stay
        // untouched even if poEntryStockQtyMap has entries.
        if (!billIds.isEmpty()) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("pur_receipt"));
            Set<String> poEntryIdSet = new HashSet<>(56);
            ICalDynamic calDynamic = new CalDynamicFactory().createCal();
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                // Property handles are resolved once per bill and reused by setValue for every
                // row.
                DynamicProperty qtyProperty = rows.getDynamicObjectType().getProperty("qty");
                DynamicProperty basicQtyProperty = rows.getDynamicObjectType().getProperty("basicqty");
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    String poEntryId = row.getString("poentryid");
                    // Order entry ids are gathered from every row of each loaded receipt, not only
                    // from rows updated below.
                    if (checkValue(poEntryId)) {
                        poEntryIdSet.add(poEntryId);
                    }
                    String srcEntryId = row.getString("srcentryid");
                    BigDecimal basicQty = entryPkMapBasicQty.get(srcEntryId);
                    if (basicQty != null) {
                        DynamicObject material = row.getDynamicObject("material");
                        DynamicObject unit = row.getDynamicObject("unit");
                        DynamicObject basicUnit = row.getDynamicObject("basicunit");
                        // Converts the incoming base quantity into the row's own unit using its
                        // material, base unit and unit.
                        BigDecimal qty = CommonUtil.getDesQtyConv(material, basicUnit, basicQty, unit);
                        qtyProperty.setValue(row, qty);
                        basicQtyProperty.setValue(row, basicQty);
                        // Passes the row index i, which is why the loop is index-based rather than
                        // for-each.
                        calDynamic.proChanged(bill, "materialentry", "qty", i);
                    }
                }
                // Rolls row values up to the bill totals after all rows of this bill have been
                // set.
                calDynamic.calSum(bill, "materialentry");
            }
            // Runs before the query below, which reads basicqty from stored pur_receipt rows.
            SRMStoreDataTraceHelper.updateStoreData(dynamicObjects);
            Map<String, BigDecimal> poEntryOrderQtyMap = new HashMap<>(56);
            // Sums basicqty per poentryid over every receipt row that references those order
            // entries, not only the input. For example, receipts holding 4 and 6 for one entry
            // give 10.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_receipt", "materialentry.basicqty basicqty,materialentry.srcentryid srcentryid,materialentry.saloutentryid saloutentryid,materialentry.poentryid poentryid", new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIdSet)}, "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String poEntryId = row.getString("poentryid");
                    if (checkValue(poEntryId)) {
                        BigDecimal basicQty = poEntryOrderQtyMap.get(poEntryId);
                        if (basicQty == null) {
                            basicQty = row.getBigDecimal("basicqty");
                        } else {
                            basicQty = basicQty.add(row.getBigDecimal("basicqty"));
                        }
                        poEntryOrderQtyMap.put(poEntryId, basicQty);
                    }
                }
            }
            if (!poEntryOrderQtyMap.isEmpty()) {
                Set<Long> orderBillPks = new HashSet<>(56);
                // Loads each purchase order that contains at least one of the summed order
                // entries.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_order", "id", new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryOrderQtyMap.keySet())}, "id")) {
                    DataSet groupDataSet = dataSet.groupBy(new String[]{"id"}).finish();
                    while (groupDataSet.hasNext()) {
                        orderBillPks.add(groupDataSet.next().getLong("id"));
                    }
                    groupDataSet.close();
                }
                DynamicObject[] orders = BusinessDataServiceHelper.load(orderBillPks.toArray(), EntityMetadataCache.getDataEntityType("pur_order"));
                for (DynamicObject bill : orders) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                    DynamicProperty sumReceiptQtyProperty = rows.getDynamicObjectType().getProperty("sumreceiptqty");
                    DynamicProperty sumReceiptBaseQtyProperty = rows.getDynamicObjectType().getProperty("sumreceiptbaseqty");
                    for (DynamicObject row : rows) {
                        String poEntryId = row.getString("poentryid");
                        if (checkValue(poEntryId)) {
                            BigDecimal basicQty = poEntryOrderQtyMap.get(poEntryId);
                            if (basicQty != null) {
                                DynamicObject material = row.getDynamicObject("material");
                                DynamicObject unit = row.getDynamicObject("unit");
                                DynamicObject basicUnit = row.getDynamicObject("basicunit");
                                BigDecimal qty = CommonUtil.getDesQtyConv(material, basicUnit, basicQty, unit);
                                // Both receipt totals are overwritten with the recomputed sum, not
                                // incremented.
                                sumReceiptQtyProperty.setValue(row, qty);
                                sumReceiptBaseQtyProperty.setValue(row, basicQty);
                            }
                        }
                    }
                }
                // The confirmation status is recomputed for exactly the affected order entries
                // before the orders are handed to updateStoreData.
                OrderUtil.updateOrderCfmStatus(orders, new ArrayList<>(poEntryOrderQtyMap.keySet()), true);
                SRMStoreDataTraceHelper.updateStoreData(orders);
            }
            if (!poEntryStockQtyMap.isEmpty()) {
                Set<Long> billPks = new HashSet<>(56);
                // Sales outbound rows are matched by their own entry id, which is what
                // srcsysbillentryid held in the input.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_saloutstock", "id", new QFilter[]{new QFilter("materialentry.id", "in", poEntryStockQtyMap.keySet())}, "id")) {
                    DataSet groupDataSet = dataSet.groupBy(new String[]{"id"}).finish();
                    while (groupDataSet.hasNext()) {
                        billPks.add(groupDataSet.next().getLong("id"));
                    }
                    groupDataSet.close();
                }
                DynamicObject[] saloutstocks = BusinessDataServiceHelper.load(billPks.toArray(), EntityMetadataCache.getDataEntityType("pur_saloutstock"));
                for (DynamicObject bill : saloutstocks) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                    DynamicProperty sumReceiptQtyProperty = rows.getDynamicObjectType().getProperty("sumreceiptqty");
                    for (DynamicObject row : rows) {
                        Long entryId = row.getLong("id");
                        BigDecimal basicQty = poEntryStockQtyMap.get(entryId);
                        if (basicQty != null) {
                            DynamicObject material = row.getDynamicObject("material");
                            DynamicObject unit = row.getDynamicObject("unit");
                            DynamicObject basicUnit = row.getDynamicObject("basicunit");
                            BigDecimal qty = CommonUtil.getDesQtyConv(material, basicUnit, basicQty, unit);
                            // Only the unit quantity total is written here, and it is overwritten
                            // with the input-only sum from poEntryStockQtyMap.
                            sumReceiptQtyProperty.setValue(row, qty);
                        }
                    }
                }
                // The sales outbound confirmation status is recomputed after the totals change and
                // before the bills go to updateStoreData.
                SaloutUtil.updateCfmStatus(saloutstocks);
                SRMStoreDataTraceHelper.updateStoreData(saloutstocks);
            }
        }
    }

    /**
     * Treats an id as present only when it is non-null, non-empty and not exactly "0"; values such
     * as "00" or " " still pass.
     */
    private boolean checkValue(String value) {
        return value != null && !value.isEmpty() && !"0".equals(value);
    }
}
