/*
 * Pushes the effects of purchase return bills back onto the records linked to them. One path
 * follows the return bills' source links to refund applications and return requests. It sends the
 * new confirmation status to a remote service when the status is A or B, and stores it on
 * pur_request and mal_returnreq records. A second path groups return rows by purchase-order row,
 * adds or subtracts their returned and reissued quantities on the matching order rows, and
 * refreshes order status. The two ERP hooks flatten each bill and its rows into maps before
 * handing them to PurReturnSaveUtil; the before-hook also loads the affected orders first and
 * changes their status after the helper runs.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.isc.util.PurReturnSaveUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 采购退货处理工具类
 */
public class PurReturnUtil {
    public final static String FINISH = "F"; // 完成状态

    public final static String CONFIRMED = "B"; // 已确认状态

    public final static String AUTOCONFIRM = "G";
    private static Log log = LogFactory.getLog("PurReturnUtil");

    /**
     * The source lookup uses the entity type of the first bill, so every bill in the array is
     * looked up as that one type. A null or empty array does nothing.
     */
    public static void writeBackRefundApplyConfirmStatus(DynamicObject[] returnDyns, String status) {
        if (returnDyns == null || returnDyns.length == 0){
            return;
        }
        Long[] ids = new Long[returnDyns.length];
        for (int i = 0; i < returnDyns.length; i++) {
            // Each primary key is cast to Long, so a bill whose key is not a Long fails here with
            // a ClassCastException.
            ids[i] = (Long) returnDyns[i].getPkValue();
        }
        // The result maps a source entity name to the ids of source bills of that kind. Only the
        // two names read below are used; any other kind is ignored.
        Map<String,HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(returnDyns[0].getDynamicObjectType().getName(), ids);
        Set<Long> refundApplyBillIdSet = map.get("pm_purrefundapplybill");
        if (refundApplyBillIdSet != null && refundApplyBillIdSet.size() > 0) {
            // Only statuses A and B, in either case, go to the remote service, but the pur_request
            // update below runs for every status.
            if ("A".equalsIgnoreCase(status) || "B".equalsIgnoreCase(status)) {
                Map<Object, Object> params = new HashMap<>();
                params.put("ids", new ArrayList<>(refundApplyBillIdSet));
                params.put("status",status);
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upRefundConfirmStatus",
                        new Object[]{params});
            }
            // Ids are passed as strings to the srcbillid filter on pur_request rows. A request
            // matches when any of its material rows points at one of these applications.
            List<String> refundApplyBillIdList = refundApplyBillIdSet.stream().map(s -> {return s.toString();}).collect(Collectors.toList());
            QFilter srcBillIdQFilter = new QFilter("materialentry.srcbillid","in",refundApplyBillIdList);
            QFilter[] filters = new QFilter[]{srcBillIdQFilter};
            DynamicObject[] requestReqDyns = BusinessDataServiceHelper.load("pur_request", "cfmstatus",filters);
            for (DynamicObject requsetReqDyn:requestReqDyns){
                requsetReqDyn.set("cfmstatus",status);
            }
            // Persists the new cfmstatus on each matched request through the store helper.
            SRMStoreDataTraceHelper.saveStoreData(requestReqDyns);

        }

        // Return requests are themselves source bills, so they are loaded directly by id rather
        // than through a row filter.
        Set<Long> malReturnReqIdSet = map.get("mal_returnreq");
        if (malReturnReqIdSet != null && malReturnReqIdSet.size() > 0) {
            QFilter srcBillIdQFilter = new QFilter("id","in",malReturnReqIdSet);
            QFilter[] filters = new QFilter[]{srcBillIdQFilter};
            DynamicObject[] malRequestReqDyns = BusinessDataServiceHelper.load("mal_returnreq", "cfmstatus",filters);
            for (DynamicObject malRequestReqDyn:malRequestReqDyns){
                malRequestReqDyn.set("cfmstatus",status);
            }
            SRMStoreDataTraceHelper.saveStoreData(malRequestReqDyns);
        }

    }

    /**
     * Only rows with a non-blank poentryid are gathered. With isAdd true the return quantities are
     * added to the order rows; otherwise they are subtracted.
     */
    public static void writeBackPoSumReturnQty(DynamicObject[] objs, boolean isAdd) {
        Set<String> poIdSet = new HashSet<>(16);

        Map<String, List<DynamicObject>> poentryListMap = new HashMap<>(16);
        Map<String, String> replenishTypePoentryIdMap = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                String poentryId = entry.getString("poentryid");
                if (StringUtils.isNotBlank(poentryId)) {
                    poIdSet.add(entry.getString("pobillid"));

                    poentryListMap.computeIfAbsent(poentryId, k -> new ArrayList<>(16)).add(entry);
                    // When several return bills touch the same order row, the merge keeps "1" once
                    // any of them has it. Values "0" then "1" give "1", and "1" then "0" also stay
                    // "1".
                    replenishTypePoentryIdMap.merge(poentryId, obj.getString("replenishtype"), (a, b) -> "1".equals(a) ? a : b);
                }
            }
        }

        writeBackPurOrder(poIdSet, poentryListMap, replenishTypePoentryIdMap, isAdd);

    }

    /**
     * Loads the purchase orders by the collected bill ids and applies the summed quantities to
     * each order row whose poentryid has gathered return rows. Rows with no return rows are left
     * as they are, and OrderUtil then recomputes order status from the changed rows.
     */
    private static void writeBackPurOrder(Set<String> poIdSet, Map<String, List<DynamicObject>> poentryListMap,
            Map<String, String> replenishtypeMap, boolean isAdd) {
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus,org,srctype")
                .append(",materialentry.pobillid,materialentry.poentryid,materialentry.srcbillid")
                .append(",materialentry.sumrefundqty,materialentry.sumrefundbaseqty,materialentry.material,materialentry.unit,materialentry.basicunit")
                .append(",materialentry.id,materialentry.qty,materialentry.sumreceiveqty,materialentry.sumoutstockqty,materialentry.suminstockretqty")
                .append(",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty")
                .append(",materialentry.suminstockqty,materialentry.suminstockbaseqty")
                .append(",materialentry.sumrecretqty,materialentry.sumrecretbaseqty")
                .append(",materialentry.suminstockretqty,materialentry.suminstockretbaseqty")
                .append(",materialentry.vmistockqty,materialentry.srcentryid,materialentry.entrystatus,materialentry.rowlogstatus");

        // Only the listed fields are loaded, so any field read or written below must appear in
        // this select list.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
                new QFilter[] {new QFilter("materialentry.pobillid", "in", poIdSet)});

        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                String poEntryIdString = entry.getString("poentryid");
                List<DynamicObject> receiveEntryDynList = poentryListMap.get(poEntryIdString);
                if (receiveEntryDynList == null || receiveEntryDynList.isEmpty()) {
                    continue;
                }

                BigDecimal returnQty = BigDecimal.ZERO;  //累计退货数量
                BigDecimal refundQty = BigDecimal.ZERO;  //补货方式为重发的累计退货数量
                // 需要累计退货物料条目
                for (DynamicObject temp : receiveEntryDynList) {
                    // Quantities are taken as absolute values, so return rows of -3 and 2 add 5 to
                    // returnQty.
                    returnQty = returnQty.add(temp.getBigDecimal("qty").abs()); //叠加退货数量
                    // Only rows whose own bill has replenishtype "1" count toward the reissue
                    // total, even when the merged flag for the order row is "1".
                    if ("1".equals(((DynamicObject) temp.getParent()).getString("replenishtype"))) {
                        refundQty = refundQty.add(temp.getBigDecimal("qty").abs());
                    }
                }
                DynamicObject materialObj = entry.getDynamicObject("material");  //物料
                DynamicObject unitObj = entry.getDynamicObject("unit");  //采购单位
                DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");  //采购基本单位
                String needReSendFlag = replenishtypeMap.get(poEntryIdString);   //是否重发
                // The merged flag decides whether the reissue totals on this order row change at
                // all.
                if ("1".equals(needReSendFlag)) {
                    //累计补货数量
                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                    BigDecimal sumrefundbaseqty;
                    if (isAdd) {
                        sumrefundqty = sumrefundqty.add(refundQty); //累加补货数量
                        // The base-unit total is converted from the new purchase-unit total, not
                        // adjusted by a delta. For example, sumrefundqty 8 plus refundQty 2 gives
                        // 10, and 10 is then converted.
                        sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                    } else {
                        sumrefundqty = sumrefundqty.subtract(refundQty); //累减补货数量
                        sumrefundbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumrefundqty, basicUnitObj);
                    }
                    entry.set("sumrefundqty", sumrefundqty); //采购订单单据行的累计补货数量
                    entry.set("sumrefundbaseqty", sumrefundbaseqty); //采购订单单据行的累计补货基本数量
                }
                BigDecimal suminstockretqty = entry.getBigDecimal("suminstockretqty"); //累计退货数量
                BigDecimal suminstockretbaseqty;
                // The returned total changes on every matched row, whatever the replenish type.
                // For example, suminstockretqty 5 with returnQty 3 becomes 8 on add and 2 on
                // subtract.
                if (isAdd) {
                    suminstockretqty = suminstockretqty.add(returnQty); //累加退货数量
                    suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockretqty, basicUnitObj);
                } else {
                    suminstockretqty = suminstockretqty.subtract(returnQty); //累减退货数量
                    suminstockretbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, suminstockretqty, basicUnitObj);
                }

                log.info(entry.getPkValue()+"新关联退库数量：" + suminstockretqty);
                entry.set("suminstockretqty", suminstockretqty); //采购订单单据行的累计退货数量
                entry.set("suminstockretbaseqty", suminstockretbaseqty); //采购订单单据行的累计退货基本数量
            }
        }

        //更新采购订单状态
        OrderUtil.updateOrderCfmStatusByOrders(poDyns);

    }

    /**
     * Does nothing unless erpFlag is set.
     */
    public static void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag) {

        if (erpFlag) {
            // A capacity of length/0.75 holds one entry per bill without a resize at the default
            // load factor. Keys are lower-case bill numbers, so two bills whose numbers differ
            // only in case share one entry and the later one wins.
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int)(dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>(16);
            DynamicObjectCollection entryCol = null;
            Set<String> poEntryIds = new HashSet<>(16);
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    // Row keys join the lower-case bill number and the row seq with an underscore;
                    // for example, bill PO-01 row 2 gives po-01_2.
                    entryDataMap.put(number + "_" + entry.get("seq"),
                            DynamicObjectUtil.plainObject2Map(entry));
                    // Order row ids are collected as strings and deduplicated before the order
                    // lookup.
                    poEntryIds.add(entry.getString("poentryid"));
                }
            }
            DynamicObject[] poOrders = PurOrderStatusUtil.getPurOrders(poEntryIds);
            PurReturnSaveUtil helper = new PurReturnSaveUtil();
            helper.beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
            PurOrderStatusUtil.changePurOrderStatus(poOrders);

        }
    }

    /**
     * Does nothing unless erpFlag is set. It builds the same head and row maps as
     * handleBeforeExecute, but without the order lookup.
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag) {

        if (erpFlag) {
            Map<String, Map<String, Object>> headDataMap = new HashMap<String, Map<String, Object>>((int)(dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<String, Map<String, Object>>();
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"),
                            DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurReturnSaveUtil helper = new PurReturnSaveUtil();
            helper.afterAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);

            for (DynamicObject dyn : dyns) {
                // This runs after afterAddEntity, so any modifier the helper left on a bill is
                // replaced in memory by the creator.
                dyn.set("modifier", dyn.getDynamicObject("creator"));
            }
        }
    }

}
