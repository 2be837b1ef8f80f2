/*
 * Turns one purchase invoice into payable bills by calling the AP service
 * ApAPIPushECService.purInvoicePushApEntry, then marks the invoice lines it covered as done. Lines
 * that have no payable yet are sorted by source type: stock-in, return, or receipt, with receipts
 * split into accepted and unaccepted. The matching ERP source entries are queried and grouped as
 * source bill id to entry ids. Three pushes then run in a fixed order: stock-in and returns
 * together, then unaccepted receipts, then accepted receipts. Each push sends per-line price and
 * amount values plus invoice serial numbers, and the created payables are read back to write their
 * numbers onto the invoice. checkPurInvoiceData is a separate pre-check of invoice state.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.common.PurInvoiceUtil;

/**
 * <p>采购发票生成下游单据辅助类</p>
 */
public final class PurInvoiceHelper {

    /**
     * Logs the serialized push parameters at info level and the warnings raised while building
     * parameters.
     */
    private static Log log = LogFactory.getLog(PurInvoiceHelper.class);

    /**
     * Passed as the push source for the combined stock-in and return push.
     */
    private static final String IM_PURINBILL = "im_purinbill"; // 采购入库单
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill"; // 采购收货单
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";  //验收单
    /**
     * Used as the target entry entity for all three pushes.
     */
    private static final String PM_PURORDER_ENTRY = "billentry";  // 采购订单明细
    private static final String IM_PURINBILL_ENTRY = "billentry";  // 采购入库单明细
    /**
     * Entity queried in the write-back step to read the created payables.
     */
    private static final String AP_FINAPBILL = "ap_finapbill";  // 应付单


    /**
     * Returns the numbers of the created payables; any exception from the push passes straight to
     * the caller.
     */
    public static Set<String> originToApBIll(DynamicObject dynamicObject, Map<String, String> extParamMap) {
        return executePushApBill(dynamicObject, extParamMap);
    }

    /**
     * Returns an empty string when no payable number comes back.
     */
    public static String singleToApBill(DynamicObject bill, Map<String, String> extParamMap) {

        StringBuilder message = new StringBuilder();
        try {
            Set<String> executePushApBill = executePushApBill(bill, extParamMap);
            if (!executePushApBill.isEmpty()) {
                // MessageFormat renders the set through its toString, so two numbers appear as
                // "[AP-1, AP-2]" in the message.
                message.append(MessageFormat
                    .format(ResManager.loadKDString("生成应付成功，应付单号为{0}。", "PurInvoiceHelper_0", "scm-pur-business",
                        new Object[0]), executePushApBill));
            }
        } catch (KDException exception) {
            // Catches only KDException; any other exception propagates unchanged.
            message.append(ResManager.loadKDString("生成应付失败，原因如下：", "PurInvoiceHelper_1", "scm-pur-business", new Object[0]))
                .append(exception.getMessage());
            // The new exception carries the prefix plus the original message under error code
            // "exception", and the original exception is not attached as its cause.
            throw new KDException(new ErrorCode("exception", message.toString()));
        }

        return message.toString();
    }

    /**
     * 点击发票生成应付
     *
     * @param bill 采购发票
     */
    @SuppressWarnings("unused")
    private static Set<String> executePushApBill(DynamicObject bill, Map<String, String> extParamMap) {
        // 返回的应付单编号
        Set<String> billnoSet = new HashSet<String>(16);
        // These lists hold source entry ids as strings; getLongList later parses them, so each
        // must be numeric.
        List<String> purinbillEntryIdList = new ArrayList<>(1024); // 采购入库单分录
        List<String> purinReturnbillEntryIdList = new ArrayList<>(1024); // 采购入库退货单分录
        List<String> reciveEntryIdList = new ArrayList<>(1024); // 收货单分录
        List<String> receiveacceptbillEntryIdList = new ArrayList<>(1024); // 验收单分录
        // Every line puts the same id and bill, so this map holds only this one invoice; the
        // write-back looks invoices up in it by id.
        HashMap<Long, DynamicObject> invoiceMap = new HashMap<Long, DynamicObject>(1024);
        // k=srcEntryId,v=发票分录，供组装下推参数使用
        HashMap<String, DynamicObject> srmInvoiceEntryMap = new HashMap<String, DynamicObject>(1024);
        // k=srcEntryId,v=发票ID，供生成应付单后回写使用
        Map<String, Long> checkSrmOrRevMap = new HashMap<String, Long>(1024);
        //　循环发票分录，按照源单类型，源单分录，进行分类存放，同时记录数据所在源单位置
        DynamicObjectCollection cols = bill.getDynamicObjectCollection("entryentity1");
        // Null when the line type has no linetype1 field; every receipt line is then treated as
        // unaccepted.
        DynamicProperty linetype1 = cols.getDynamicObjectType().getProperty("linetype1");
        // Set to true once any accepted receipt line has controlcriterion "1"; the acceptance push
        // then omits quantity from its values.
        boolean linetypecontrolcriterion = false;
        for (DynamicObject row : cols) {
            // 已生成应付的分录跳过
            if ("1".equals(row.get("isentrypay"))) {
                continue;
            }
            Long pkId = bill.getLong("id");
            invoiceMap.put(pkId, bill);
            // 发票源单类型
            String srcBillType = row.getString("srcbilltype1");
            // 采购发票源单明细ID，根据此主键分别存放到，入库，退货，收货集合中
            String srcEntryid = row.getString("srcentryid1");
            // Keyed by source entry id, so when two lines share one, the later line replaces the
            // earlier in both maps while each list still gets both ids.
            srmInvoiceEntryMap.put(srcEntryid, row);
            checkSrmOrRevMap.put(srcEntryid, pkId);
            // 采购入库单
            if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)) {
                purinbillEntryIdList.add(srcEntryid);
            } else if ("pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
                // 采购退货单
                purinReturnbillEntryIdList.add(srcEntryid);
            } else if ("pur_receipt".equals(srcBillType) || "scp_receipt".equals(srcBillType)) {
                // 采购收货单(区分两种单据类型)
                if (linetype1 != null) {
                    // The acceptance flag of the line type decides the split, so the same receipt
                    // type can end up in either list.
                    DynamicObject value = (DynamicObject)linetype1.getValue(row);
                    if (value != null && value.getBoolean("acceptance")) {
                        // 已验收
                        receiveacceptbillEntryIdList.add(srcEntryid);
                        // The flag only ever turns from false to true, so one matching line is
                        // enough.
                        if (!linetypecontrolcriterion && "1".equals(value.getString("controlcriterion"))) {
                            linetypecontrolcriterion = true;
                        }
                    } else {
                        // 未验收
                        reciveEntryIdList.add(srcEntryid);
                    }
                } else {
                    reciveEntryIdList.add(srcEntryid);
                }
            }
        }
        // 按源单类型查询对应的ERP源单分录
        DynamicObjectCollection purInbills = new DynamicObjectCollection();
        // The query runs only when there are ids, so an empty list leaves the collection empty and
        // skips the lookup.
        if (!purinbillEntryIdList.isEmpty()) {
            // The invoice's source entry id is matched against materialentry.id. The entryId,
            // srcbillid and srcEntryId aliases are the keys that the helper methods below read.
            purInbills = QueryServiceHelper.query("pur_instock",
                    "id,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId",
                    new QFilter[] {new QFilter("materialentry.id", "in", getLongList(purinbillEntryIdList))});
        }
        // Returns use the same fields and aliases as stock-in, so the same helper methods handle
        // both.
        DynamicObjectCollection purInReturnbills = new DynamicObjectCollection();
        if (!purinReturnbillEntryIdList.isEmpty()) {
            purInReturnbills = QueryServiceHelper.query("pur_return",
                    "id,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId",
                    new QFilter[] {new QFilter("materialentry.id", "in", getLongList(purinReturnbillEntryIdList))});

        }
        // Holds accepted and unaccepted receipt rows together; they are split apart only after the
        // query.
        DynamicObjectCollection purRevBills = new DynamicObjectCollection();
        // One query covers both receipt lists, joined by an OR of two IN filters, so one of the
        // lists may be empty.
        if (!reciveEntryIdList.isEmpty() || !receiveacceptbillEntryIdList.isEmpty()) {// 收货（已验收并且未验收数据一起查出来）
            // 将已验收分录和未验收分录数据一起查询进来
            purRevBills = QueryServiceHelper.query("pur_receipt",
                    "id,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId,"
                        + "materialentry.linetype.acceptance acceptance",
                    new QFilter[] {
                        new QFilter("materialentry.id", "in", getLongList(reciveEntryIdList)).or(new QFilter("materialentry.id", "in", getLongList(receiveacceptbillEntryIdList))),});
        }
        // Fails only when all three queries returned nothing. If any one source type is found, the
        // other types are silently skipped.
        if (purInbills.isEmpty() && purRevBills.isEmpty() && purInReturnbills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件:未找到入库或收货源单。",
                "PurInvoiceHelper_7",
                "scm-pur-business", new Object[0]));
        }
        // 组装下推数据：ERP源单ID到ERP源单分录ID
        Map<Long, Collection<Long>> imReceiptPushData = new LinkedHashMap<Long, Collection<Long>>(16);
        Map<Long, Collection<Long>> imInBillPushData = new LinkedHashMap<Long, Collection<Long>>(16);
        Map<Long, Collection<Long>> pmAcceptBillPushData = new LinkedHashMap<Long, Collection<Long>>(16);
        // Stock-in groups go in first, so returns below can append to a source bill already
        // present.
        if (!purInbills.isEmpty()) {
            imInBillPushData.putAll(assembleBillPushData(purInbills));
        }

        // Returns merge into the stock-in map. For example, a return whose source bill 100 already
        // holds [1] from stock-in ends as 100 -> [1, 5], so both are sent in one push.
        if (!purInReturnbills.isEmpty()) {
            assembleBillPushData(purInReturnbills).forEach((srcbillid, entryIds) -> imInBillPushData
                .computeIfAbsent(srcbillid, k -> new ArrayList<Long>(16)).addAll(entryIds));

        }
        // 收货分录按发票分录的验收类型分别下推
        DynamicObjectCollection purRecBills = new DynamicObjectCollection();
        // The split uses the receipt entryId string, which matches the ids recorded from the
        // invoice's srcentryid1.
        DynamicObjectCollection purAcceptBills = new DynamicObjectCollection();
        for (DynamicObject purRevBill : purRevBills) {
            (receiveacceptbillEntryIdList.contains(purRevBill.getString("entryId")) ? purAcceptBills : purRecBills)
                .add(purRevBill);
        }
        // Each push map is filled only when the invoice had lines of that kind and the receipt
        // query returned rows.
        if (!reciveEntryIdList.isEmpty() && !purRevBills.isEmpty()) {
            imReceiptPushData.putAll(assembleBillPushData(purRecBills));
        }
        if (!receiveacceptbillEntryIdList.isEmpty() && !purRevBills.isEmpty()) {
            pmAcceptBillPushData.putAll(assembleBillPushData(purAcceptBills));
        }

        // These two maps persist across all three pushes. A later write-back therefore also sees
        // entries added by an earlier stage.
        Map<String, Long> checkErpInOrRevMap = new HashMap<String, Long>(1024);
        HashMap<String, DynamicObject> erpInvoiceEntryMap = new HashMap<String, DynamicObject>(1024);
        // 采购入库、退货生成应付单
        if (!imInBillPushData.isEmpty()) {
            // 组装映射：ERP源单分录-发票分录

            erpInvoiceEntryMap.putAll(replaceErpInvoiceEntryMap(purInbills, srmInvoiceEntryMap));

            // Keyed by ERP source entry id, the same ids grouped by assembleBillPushData, so
            // assemblePushParams can find each invoice line.
            erpInvoiceEntryMap.putAll(replaceErpInvoiceEntryMap(purInReturnbills, srmInvoiceEntryMap));

            // 组装执行下游参数
            List<Map<String, Object>> params = assemblePushParams(imInBillPushData, erpInvoiceEntryMap, false);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(params));
            }
            // 组装发票流水号信息
            List<Map<String, Object>> paramsInv = assembleInvoiceParams(bill);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(paramsInv));
            }
            // 执行推送
            String ruleId = "562850542418677760";
            Object billParam = ParamUtil.getBillParam("pur_invoice", "apbillbotprule");
            if (null != billParam) {
                // Assumes the parameter value is a String.
                String apbillbotprule = (String)billParam;
                if (StringUtils.isNotBlank(apbillbotprule)) {
                    ruleId = apbillbotprule;
                }
            }
            // Returns the ids of the created payables; an empty list skips the write-back.
            List<Object> targetBillIds = doPushApBill(IM_PURINBILL, PM_PURORDER_ENTRY, params, paramsInv, ruleId);
            // 推送成功后，回写单据
            if (!targetBillIds.isEmpty()) {
                // k=ERP源单ID,v=入库单|退货单ID
                Map<String, String> srcBillidMap = new HashMap<String, String>();
                // Maps each ERP source bill id to a stock bill id. When stock-in and return share
                // a source bill, the return's id replaces the stock-in's.
                srcBillidMap.putAll(assembleErpStockBillMap(purInbills));
                srcBillidMap.putAll(assembleErpStockBillMap(purInReturnbills));
                // k=ERP源单分录ID,v=发票ID
                checkErpInOrRevMap.putAll(replaceErpStockEntryMap(purInbills, checkSrmOrRevMap));
                checkErpInOrRevMap.putAll(replaceErpStockEntryMap(purInReturnbills, checkSrmOrRevMap));
                billnoSet.addAll(doWriteBackInvoice(targetBillIds, AP_FINAPBILL, checkErpInOrRevMap, srcBillidMap,
                    invoiceMap));

            }
        }
        //推送收货单
        if (imReceiptPushData.size() > 0) {
            // 组装映射：ERP源单分录-发票分录
            erpInvoiceEntryMap.putAll(replaceErpInvoiceEntryMap(purRevBills, srmInvoiceEntryMap));
            List<Map<String, Object>> params = assemblePushParams(imReceiptPushData, erpInvoiceEntryMap, false);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(params));
            }
            // 组装发票流水号信息
            List<Map<String, Object>> paramsInv = assembleInvoiceParams(bill);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(paramsInv));
            }
            // 执行推送
            List<Object> targetBillIds = doPushApBill(IM_PURRECEIVEBILL, PM_PURORDER_ENTRY, params, paramsInv, null);
            // 推送成功后，回写单据
            if (!targetBillIds.isEmpty()) {
                // k=ERP源单ID,v=收货单ID
                Map<String, String> srcBillidMap = new HashMap<String, String>(assembleErpStockBillMap(purRevBills));
                // k=ERP源单分录ID,v=发票ID
                checkErpInOrRevMap.putAll(replaceErpStockEntryMap(purRevBills, checkSrmOrRevMap));
                // 回写
                billnoSet.addAll(doWriteBackInvoice(targetBillIds, AP_FINAPBILL, checkErpInOrRevMap, srcBillidMap,
                    invoiceMap));
            }
        }
        //推送验收单
        if (pmAcceptBillPushData.size() > 0) {
            // 组装映射：ERP源单分录-发票分录
            erpInvoiceEntryMap.putAll(replaceErpInvoiceEntryMap(purRevBills, srmInvoiceEntryMap));
            // Passes the control flag as isPmAcceptBill, so quantity is left out when any accepted
            // line has controlcriterion "1".
            List<Map<String, Object>> params = assemblePushParams(pmAcceptBillPushData, erpInvoiceEntryMap,
                    linetypecontrolcriterion);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(params));
            }
            // 组装发票流水号信息
            List<Map<String, Object>> paramsInv = assembleInvoiceParams(bill);
            if (log.isInfoEnabled()) {
                log.info(SerializationUtils.toJsonString(paramsInv));
            }
            // 执行推送
            List<Object> targetBillIds = doPushApBill(PM_PURACCEPTBILL, PM_PURORDER_ENTRY, params, paramsInv, null);
            // 推送成功后，回写单据
            if (!targetBillIds.isEmpty()) {
                // k=ERP源单ID,v=收货单ID
                Map<String, String> srcBillidMap = new HashMap<String, String>(assembleErpStockBillMap(purRevBills));
                // k=ERP源单分录ID,v=发票ID
                checkErpInOrRevMap.putAll(replaceErpStockEntryMap(purRevBills, checkSrmOrRevMap));
                // 回写
                billnoSet.addAll(doWriteBackInvoice(targetBillIds, AP_FINAPBILL, checkErpInOrRevMap, srcBillidMap,
                    invoiceMap));
            }
        }
        // Holds the numbers from all stages together; it is empty when no push returned targets.
        return billnoSet;
    }

    /**
     * 组装执行报文参数
     *
     * @param pushData
     *            ERP源单ID:ERP源单分录ID集合
     */
    private static List<Map<String, Object>> assemblePushParams(Map<Long, Collection<Long>> pushData,
        HashMap<String, DynamicObject> invoiceEntryMap, Boolean isPmAcceptBill) {
        // Builds one parameter map per ERP source entry, each holding the source bill id, the
        // entry id and the values to write on the target.
        List<Map<String, Object>> resultParams = new ArrayList<Map<String, Object>>();
        // 取发票分录的类型信息
        DynamicObject materRows = invoiceEntryMap.values().stream().findFirst().get();
        DynamicObjectType materRowsDynamicObjectType = materRows.getDynamicObjectType();
        // A field the line type lacks gives a null property, and reading it below throws inside
        // the try.
        DynamicProperty qty = materRowsDynamicObjectType.getProperty("qty1");
        DynamicProperty actprice = materRowsDynamicObjectType.getProperty("actprice1");
        DynamicProperty actchecktaxprice = materRowsDynamicObjectType.getProperty("actchecktaxprice");
        DynamicProperty actcheckprice = materRowsDynamicObjectType.getProperty("actcheckprice");
        DynamicProperty actcheckamount = materRowsDynamicObjectType.getProperty("actcheckamount");
        DynamicProperty actchecktaxamount = materRowsDynamicObjectType.getProperty("actchecktaxamount");
        DynamicProperty taxprice = materRowsDynamicObjectType.getProperty("taxprice1");
        // Order follows the LinkedHashMap, so parameters come out grouped by source bill.
        for (Map.Entry<Long, Collection<Long>> entry : pushData.entrySet()) {
            for (Long entryId : entry.getValue()) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("sourBillId", entry.getKey()); // ERP源单ID
                param.put("sourBillEntryId", entryId); // ERP源单分录ID
                // The lookup key is the string form of the ERP source entry id, matching the keys
                // set by replaceErpInvoiceEntryMap.
                DynamicObject row = invoiceEntryMap.get(String.valueOf(entryId));
                Map<String, Object> tarValueMap = new HashMap<String, Object>(); // 实际使用的金额组
                try {
                    // Unboxes the flag; when it is true, quantity is left out.
                    if (!isPmAcceptBill) {
                        // 数量
                        tarValueMap.put("quantity", qty.getValue(row));
                    }
                    // 单价
                    tarValueMap.put("price", actcheckprice.getValue(row));
                    // 含税单价，为0时取发票含税单价
                    BigDecimal acttaxpriceValue = (BigDecimal)actchecktaxprice.getValue(row);
                    tarValueMap.put("pricetax",
                        acttaxpriceValue.compareTo(BigDecimal.ZERO) == 0 ? taxprice.getValue(row) : acttaxpriceValue);
                    // 对账价税合计
                    tarValueMap.put("e_pricetaxtotal", actchecktaxamount.getValue(row));
                    // 对账金额
                    tarValueMap.put("e_amount", actcheckamount.getValue(row));
                } catch (Exception exception) {
                    log.warn(ExceptionUtil.getStackTrace(exception));
                }
                param.put("tarFieldValueMap", tarValueMap); // 目标单据字段赋值
                resultParams.add(param);
            }
        }
        return resultParams;
    }

    /**
     * Makes one map per invoice info row, so the list size equals the row count. Rows whose
     * invsource is not "2" add an empty map.
     */
    private static List<Map<String, Object>> assembleInvoiceParams(DynamicObject bill) {
        List<Map<String, Object>> resultParams = new ArrayList<Map<String, Object>>();
        // 发票信息分录
        DynamicObjectCollection invCols = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : invCols) {
            Map<String, Object> param = new HashMap<String, Object>();
            try {
                String invsource = row.getString("invsource");
                if ("2".equals(invsource)) {
                    String invserialnum = row.getString("invserialnum");
                    // 组装发票流水号
                    param.put("i_srctype", "invcloud");
                    param.put("i_serialno", invserialnum);
                }
            } catch (Exception exception) {
                log.warn(ExceptionUtil.getStackTrace(exception));
            }
            resultParams.add(param);
        }
        return resultParams;
    }

    /**
     * Long.parseLong throws NumberFormatException for a null or non-numeric id, which stops the
     * whole push.
     */
    private static List<Long> getLongList(List<String> srcIds) {
        List<Long> list = new ArrayList<Long>(srcIds.size());
        for (String srcId : srcIds) {
            list.add(Long.parseLong(srcId));
        }
        return list;
    }

    /**
     * ERP源单分录ID:发票ID
     *
     */
    private static Map<String, Long> replaceErpStockEntryMap(DynamicObjectCollection objects,
        Map<String, Long> checkInOrRevMap) {
        // Maps each ERP source entry id to the invoice id found under the stock entry id. The
        // value is null when no invoice line pointed at that entry, and a repeated key keeps the
        // last row.
        Map<String, Long> stockPushData = new LinkedHashMap<String, Long>(16);
        for (DynamicObject temp : objects) {
            // ERP源单分录ID:发票ID
            stockPushData.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
        }
        return stockPushData;
    }

    /**
     * ERP源单分录ID:发票分录
     *
     */
    private static Map<String, DynamicObject> replaceErpInvoiceEntryMap(DynamicObjectCollection objects,
        Map<String, DynamicObject> checkInOrRevMap) {
        // Same keying as above but yields the invoice line; a missing match stores null.
        Map<String, DynamicObject> stockPushData = new LinkedHashMap<String, DynamicObject>(16);
        for (DynamicObject temp : objects) {
            // ERP源单分录ID:发票分录
            stockPushData.put(temp.getString("srcEntryId"), checkInOrRevMap.get(temp.getString("entryId")));
        }
        return stockPushData;
    }

    /**
     * ERP源单ID:入库/退货/收货单ID
     *
     */
    private static Map<String, String> assembleErpStockBillMap(DynamicObjectCollection objects) {
        // Rows with a blank ERP source bill are skipped. Since the query returns one row per
        // entry, repeated source bill ids keep the last stock bill id.
        Map<String, String> stockPushData = new LinkedHashMap<String, String>(16);
        for (DynamicObject temp : objects) {
            String srcbillid = temp.getString("srcbillid");
            String billId = temp.getString("id");
            if (StringUtils.isNotBlank(srcbillid)) {
                  stockPushData.put(srcbillid, billId);
            }
        }
        return stockPushData;
    }

    /**
     * 组装ERP源单数据 k:源单ID。v:源单分录ID
     *
     */
    private static Map<Long, Collection<Long>> assembleBillPushData(DynamicObjectCollection objects) {

        // Groups entries by ERP source bill, skipping rows with a blank srcEntryId. For example,
        // rows (100,1), (100,2), (200,3) give {100:[1,2], 200:[3]}; duplicates are kept.
        Map<Long, Collection<Long>> stockPushData = new LinkedHashMap<Long, Collection<Long>>(16);
        for (DynamicObject temp : objects) {
            if (!StringUtils.isBlank(temp.getString("srcEntryId"))) {
                Long srcbillid = temp.getLong("srcbillid");
                Long srcEntryId = temp.getLong("srcEntryId");
                Collection<Long> longList = stockPushData.get(srcbillid);
                if (longList != null) {
                    longList.add(srcEntryId);
                } else {
                    longList = new ArrayList<Long>(16);
                    longList.add(srcEntryId);
                    stockPushData.put(srcbillid, longList);
                }
            }
        }
        return stockPushData;
    }

    /**
     * 调用应付服务下推生成应付单
     *
     * @param target
     *            源单据
     * @param targetEntryEntity
     *            源单据分录
     * @param params
     *            源参数
     * @param invParams
     *            发票参数
     */
    private static List<Object> doPushApBill(String target, String targetEntryEntity, List<Map<String, Object>> params,
        List<Map<String, Object>> invParams, String ruleId) {
        // The service result is cast unchecked to a list of created payable ids.
        List<Object> resultList = new ArrayList<Object>();
        try {
            // A null rule id uses the four-argument call; otherwise the rule id is passed as a
            // fifth argument.
            if (ruleId == null) {
                resultList = (List<Object>)DispatchServiceHelper.invokeBizService("fi", "ap", "ApAPIPushECService",
                    "purInvoicePushApEntry", new Object[]{target, targetEntryEntity, params, invParams});
            } else {
                resultList = (List<Object>)DispatchServiceHelper.invokeBizService("fi", "ap", "ApAPIPushECService",
                    "purInvoicePushApEntry", new Object[]{target, targetEntryEntity, params, invParams, ruleId});
            }

        } catch (KDException exception) {
            // A KDException with an empty message is replaced by one named after its class and is
            // thrown before it is recorded by the trace helper.
            if (exception.getMessage() == null || exception.getMessage().isEmpty()) {
                throw new KDException(new ErrorCode("exception", exception.getClass().getName()));
            }
            SRMStoreExceptionTraceHelper.saveExceptionData(exception);
            throw exception;
        } catch (Throwable throwable) {
            // Any other error is recorded, then wrapped with its message, or its class name when
            // the message is null.
            SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
            throw new KDException(throwable, new ErrorCode("exception",
                throwable.getMessage() == null ? throwable.getClass().getName() : throwable.getMessage()));
        }

        return resultList;
    }

    /**
     * Reads back the created payables and marks the invoice lines behind them. Each payable detail
     * leads, through its ERP source entry, to the invoice id and, through its ERP source bill, to
     * the stock or receipt bill id. Invoice lines whose srcbillid1 equals that bill id get the pay
     * flag and the payable number. The changes are made on the in-memory invoices and are then
     * handed to the store trace helper.
     */
    private static Set<String> doWriteBackInvoice(List<Object> targetPks, String targetEntity,
        Map<String, Long> checkImInOrRevMap, Map<String, String> srcBillidMap,
        Map<Long, DynamicObject> invoiceMap) {
        String srcbillid="";
        String srcbillEntryid = "";
        String billno = null;
        DynamicObject checkbill = null;
        // 生成的应付单编号
        Set<String> billnoSet = new HashSet<String>(targetPks.size());
        // 查询生成的应付单
        DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), targetEntity,
            "id,billno,sourcebillid, detailentry.corebillid corebillid,detailentry.e_sourcebillid e_sourcebillid, detailentry.e_sourcebillentryid e_sourcebillentryid",
            new QFilter[] {new QFilter("id", "in", targetPks)}, "id");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                billno = row.getString("billno");
                log.info(billno);
                srcbillid = row.getString("e_sourcebillid");
                // 分录中源单ID没有值，则取表头对应的值
                if(org.apache.commons.lang.StringUtils.isEmpty(srcbillid)){
                    srcbillid = row.getString("sourcebillid");
                }
                srcbillEntryid = row.getString("e_sourcebillentryid");
                log.info(srcbillEntryid);
                // An unmatched entry gives a null invoice id, so the row is skipped and its
                // payable number is not collected.
                Long invoiceId = checkImInOrRevMap.get(srcbillEntryid);
                checkbill = invoiceMap.get(invoiceId);
                String srcpurbillid = "";
                if (checkbill != null) {
                    // 发票号
                    log.info(checkbill.getString("id") + checkbill.getString("billno"));
                    // 源单表头ID
                    srcpurbillid = srcBillidMap.get(srcbillid);
                    // 找出对应的单据后回写
                    DynamicObjectCollection cols = checkbill.getDynamicObjectCollection("entryentity1");
                    DynamicObjectType dynamicObjectType = cols.getDynamicObjectType();
                    for (DynamicObject entry : cols) {
                        // Every invoice line from the same stock bill is marked, not only the line
                        // for this detail.
                        if (dynamicObjectType.getProperty("srcbillid1").getValue(entry).equals(srcpurbillid)) {
                            dynamicObjectType.getProperty("isentrypay").setValue(entry, "1");// 是否手动生应付
                            dynamicObjectType.getProperty("entrypaybillno").setValue(entry, billno);// 生成应付单编号
                            dynamicObjectType.getProperty("entrypaytype").setValue(entry, "1");// 生成应付类型：手动生成
                        }
                    }
                    // Added whenever the invoice was found, even if no line matched.
                    billnoSet.add(billno);
                }
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            // The finally block closes the dataset whether or not the loop threw.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        log.info(billnoSet.toString());
        Collection<DynamicObject> cols = invoiceMap.values();
        // Passes every invoice held in the map, whether or not any of its lines changed.
        SRMStoreDataTraceHelper.saveStoreData(cols.toArray(new DynamicObject[0]));
        return billnoSet;
    }

    /**
     * 采购发票转应付生成场景数据校验
     *
     * @param dynamicObjects
     *            数据包
     */
    public static String checkPurInvoiceData(DynamicObject[] dynamicObjects) {
        // Collects one message per failed check. An empty result means every bill passed, apart
        // from the goods-type case, which throws.
        StringBuilder checkMessage = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            String billno = bill.getString("billno");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            if (rows != null && !rows.isEmpty()) {
                // Only the first line's flag is checked, as a sign that the whole invoice was
                // already pushed.
                String isentrypay = rows.stream().findFirst().get().getString("isentrypay");
                // 已生成过应付则不能生成
                if ("1".equals(isentrypay)) {
                    checkMessage.append(
                        MessageFormat
                            .format(ResManager.loadKDString("单据{0}已生成下游单据。", "PurInvoiceHelper_3", "scm-pur-business",
                                new Object[0]), billno))
                        .append('\n');
                }
                // 校验单据对应订单业务类型
                Set<String> poBillSet = new HashSet<String>(rows.size());
                for (DynamicObject row : rows) {
                    String pobillId = row.getString("pobillid1");
                    // Lines without an order, empty or "0", are skipped, and the set removes
                    // repeated orders.
                    if (pobillId.isEmpty() || "0".equals(pobillId)) {
                        continue;
                    }
                    poBillSet.add(pobillId);
                }
                for (String poBillId : poBillSet) {
                    // Throws at once, discarding the messages already collected for earlier bills.
                    if (PurInvoiceUtil.checkIsGoodsBizTypeId(poBillId)) {
                        // 包含商品类采购的订单则不能生成应付单
                        throw new KDBizException(
                            MessageFormat.format(
                                ResManager.loadKDString("单据{0}，业务类型为非商品类采购才能生成应付。",
                                    "PurInvoiceHelper_4", "scm-pur-business", new Object[0]),
                                billno));
                    }
                }
            }
            String cfmstatus = bill.getString("cfmstatus");
            String billstatus = bill.getString("billstatus");
            // The bill status must be "C", but it is checked only when the confirm status is "B",
            // so each bill adds at most one status message.
            if (!"B".equals(cfmstatus)) {
                // 签收状态不是已签收，不能生成下游单据
                checkMessage
                    .append(MessageFormat
                        .format(ResManager.loadKDString("单据{0}，签收状态不是已签收，不能生成下游单据。",
                            "PurInvoiceHelper_5", "scm-pur-business", new Object[0]), billno))
                    .append('\n');
            } else if (!"C".equals(billstatus)) {
                // 校验单据状态是已审核，其他状态不能签收
                checkMessage.append(MessageFormat.format(
                    ResManager.loadKDString("单据{0}，单据状态不是已审核，不能签收。", "PurInvoiceHelper_6", "scm-pur-business",
                        new Object[0]),
                    billno)).append('\n');
            }
        }
        return checkMessage.toString();
    }

}
