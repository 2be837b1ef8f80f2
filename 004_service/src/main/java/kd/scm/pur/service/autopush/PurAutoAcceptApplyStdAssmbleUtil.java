package kd.scm.pur.service.autopush;

import java.math.BigDecimal;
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
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.pur.business.AutoPurAcceptBillSupportDefault;

/**
 * @Description 组装订单发来的标准信息
 */
public class PurAutoAcceptApplyStdAssmbleUtil {

    private static Log log = LogFactory.getLog(PurAutoAcceptApplyStdAssmbleUtil.class);

    private static final String PM_PURORDER = "pm_purorderbill";
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    /**
     * 组装由采购订单下推采购收货单的服务调用参数
     *
     * @param list 待处理的单据
     */
    public static ScMultiCosmicStdParamArgs assembleCosmucStdParamArgs(List<DynamicObject> list) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Set<String> salOutEntryIds = new HashSet<>(16);
        // The mapping is read once per call and reused for every row.
        Map<String, String> autoExtEntryPro = assembleAutoExtEntryPro();
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(56);
        //遍历单据分录，跳过状态为B的分录
        for (DynamicObject bill : list) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String entrystatus = row.getString("entrystatus");
                if ("B".equals(entrystatus)) {
                    continue;
                }
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                // Rows lacking either the source order id or the order entry id are left out of
                // every collection below, so they never reach the push call.
                if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
                    //最终有哪些是需要处理的
                    String id = row.getString("id");
                    salOutEntryIds.add(id);

                    //先整理好需要处理哪些采购订单及其分录
                    Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(poBillId));
                    if (orderEntry != null) {
                        // Entry ids are held in a set, so two rows pointing at the same order
                        // entry push that entry once, while LinkedHashMap keeps orders in
                        // first-seen sequence.
                        orderEntry.add(Long.parseLong(poEntryId));
                    } else {
                        orderEntry = new HashSet<>(16);
                        orderEntry.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), orderEntry);
                    }
                    //整理行中需要处理的参数
                    List<Map<String, String>> salOutInfoS = rowSalOutInfoMap.get(poEntryId);
                    if (salOutInfoS != null) {
                        salOutInfoS.add(assembleCosmicSelfParam(poEntryId, bill, row, autoExtEntryPro));
                    } else {
                        salOutInfoS = new ArrayList<>();
                        salOutInfoS.add(assembleCosmicSelfParam(poEntryId, bill, row, autoExtEntryPro));
                        // 该订单分录首次出现，新建列表
                        rowSalOutInfoMap.put(poEntryId, salOutInfoS);
                    }
                }
            }
        }
        //这里组装实参
        toStockParamMap.put("sourceEntity", PM_PURORDER);
        toStockParamMap.put("targetEntity", PM_PURACCEPTBILL);
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        // Passed as the string "true", not a Boolean.
        toStockParamMap.put("isAmountCriterion", "true");
        cosmicStdParamArgs.setCloudId("scm");
        cosmicStdParamArgs.setAppId("pur");
        cosmicStdParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
        cosmicStdParamArgs.setMethodName("acceptApplyToPuracceptbill");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        return cosmicStdParamArgs;
    }

    /**
     * 根据插件支持服务配置获取扩展插件的分录映射属性
     */
    public static Map<String, String> assembleAutoExtEntryPro() {
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmautostock");
        Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
        // With no transfer type configured, the result is empty and rows carry only the standard
        // fields.
        if (!transferTypeMap.isEmpty()) {
            // The number and interface fall back to these defaults when the configuration omits
            // them.
            String number = (String) transferTypeMap.getOrDefault("number", "SCM_SCP_AUTOSTOCK_SUPPORT");
            String anInterface = (String) transferTypeMap.getOrDefault("interface", "kd.sdk.scm.scp.extpoint.IAutoStockSupport");
            // 查找SDK映射配置
            try {
                Class<?> type = TypesContainer.getOrRegister(anInterface);
                sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, AutoPurAcceptBillSupportDefault.class));
            } catch (Throwable throwable) {
                log.error(throwable);
            }
        }
        return sdkEntryMap;
    }

    /**
     * 组装单据行的标准字段
     *
     * @param poEntryId     采购订单单据行id
     * @param bill          本次处理的单据
     * @param row           单据行
     * @param autoExtEntryPro 扩展插件字段映射配置
     */
    private static Map<String, String> assembleCosmicSelfParam(String poEntryId,
                                                               DynamicObject bill,
                                                               DynamicObject row,
                                                               Map<String, String> autoExtEntryPro) {
        //整理数量等信息
        Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
        String billNo = bill.getString("billno");
        String billId = bill.getString("id");
        String entryId = row.getString("id");
        // 数量
        BigDecimal qty = row.getBigDecimal("qty");
        //行备注
        String note = row.getString("note");
        // 价税合计
        BigDecimal taxamount = row.getBigDecimal("taxamount");
        // Every key carries the order entry id as a suffix, e.g. poEntryId "1001" gives
        // "qty_1001". toPlainString keeps numbers out of exponent form, so 1E+3 is sent as "1000".
        // qty and taxamount must be non-null here.
        salOutInfoMap.put("qty_" + poEntryId, qty.toPlainString());
        salOutInfoMap.put("amountandtax_" + poEntryId, taxamount.toPlainString());
        salOutInfoMap.put("soubillnumber_" + poEntryId, billNo);
        salOutInfoMap.put("soubillid_" + poEntryId, billId);
        salOutInfoMap.put("soubillentryid_" + poEntryId, entryId);
        // A null note leaves the key out rather than storing a null value.
        if (note != null) {
            salOutInfoMap.put("entrycomment_" + poEntryId, note);
        }

        // Extension fields are added after the standard keys with the same suffix, so an extension
        // key named like a standard one, such as "qty", replaces its value.
        Map<String, String> autoExtStockBill = assembleAutoExtStockBill(row, autoExtEntryPro);
        if (!autoExtStockBill.isEmpty()) {
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }
        }
        return salOutInfoMap;
    }

    /**
     * 根据映射配置取出扩展字段值
     *
     * @param bill            单据行实体
     * @param sdkEntryMap 字段映射
     */
    public static Map<String, String> assembleAutoExtStockBill(DynamicObject bill,
                                                               Map<String, String> sdkEntryMap) {
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
        return extStockData;
    }

    /**
     * 组装删除已生成采购收货单的服务调用参数
     *
     * @param list 待处理的单据
     */
    public static ScMultiCosmicStdParamArgs assembleDeleteCosmucStdParamArgs(List<DynamicObject> list) {

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        // Ids found by the query and numbers recorded on the entries are both sent, so the delete
        // can locate bills either way.
        Set<Long> imReceiveBillIds = assembleStdCleanAutoReceive(list);
        Set<String> assembleStdAutoReceiveBillNo = assembleStdAutoReceiveBillNo(list);
        //这里组装实参
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("imReceiveBillIds", imReceiveBillIds);
        toStockParamMap.put("imReceiveBillNo", assembleStdAutoReceiveBillNo);
        cosmicStdParamArgs.setCloudId("scm");
        cosmicStdParamArgs.setAppId("pur");
        cosmicStdParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
        cosmicStdParamArgs.setMethodName("acceptApplyDelPuracceptbill");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        return cosmicStdParamArgs;
    }

    /**
     * 查询源单为这些单据的采购收货单id
     *
     * @param dynamicObjects 待处理的单据
     */
    private static Set<Long> assembleStdCleanAutoReceive(List<DynamicObject> dynamicObjects) {
        Set<Long> imReceiveBillIds = new HashSet<>(8);
        Set<Long> salOutBillIds = new HashSet<>(8);
        for (DynamicObject bill : dynamicObjects) {
            Long billId = bill.getLong("id");
            salOutBillIds.add(billId);
        }
        // The query is skipped when there are no bills, and an empty id set is returned.
        if (!salOutBillIds.isEmpty()) {
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), PM_PURACCEPTBILL,
                    "id", new QFilter[]{new QFilter("billentry.soubillid", "in", salOutBillIds)}, "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    imReceiveBillIds.add(row.getLong("id"));
                }
            }
        }
        return imReceiveBillIds;
    }
    /**
     * 收集分录中记录的自动生成收货单号
     */
    private static Set<String> assembleStdAutoReceiveBillNo(List<DynamicObject> dynamicObjects) {
        Set<String> imReceiveBillNos = new HashSet<>(8);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");//分录信息
            for (DynamicObject row : dynamicObjectCollection) {
                String autorecbillno = row.getString("autorecbillno");
                // Numbers that are empty or only spaces are skipped. The others are stored
                // untrimmed. autorecbillno must be non-null.
                if (!autorecbillno.trim().isEmpty()){
                    imReceiveBillNos.add(autorecbillno);
                }
            }
        }
        return imReceiveBillNos;
    }
}
