/*
 * Turns an automatic acceptance request into purchase acceptance bills: it pushes chosen purchase
 * order entries through the platform conversion service, saves the bills it gets back, and writes
 * their bill numbers onto the matching sales outbound entries. It also deletes such bills on
 * request. acceptApplyToPuracceptbill checks that a conversion rule exists, then runs a row-split
 * push for rowSalOutInfoMap and a bill-split push for salOutInfoMap. Both public pushPurAcceptBill
 * overloads turn order and entry id pairs into selected rows and custom parameters, and the
 * private overload then pushes, loads and saves the targets. After each successful push,
 * saveAutoRecBillNo writes the bill numbers into autorecbillno on pur_saloutstock entries, and
 * results travel as maps keyed succed and message.
 */
package kd.scm.pur.service.autopush;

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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.service.IPurAcceptApplyToPuracceptbillService;

/**
 * 自动验收申请推采购管理验收单
 */
public final class PurAcceptApplyToPuracceptbillService implements IPurAcceptApplyToPuracceptbillService {

    /**
     * 采购管理验收单
     */
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    /**
     * 下推的是采购订单的明细，分录key：billentry
     */
    private static final String PM_PURORDER_ENTRY = "billentry";

    /**
     * 日志记录器对象
     */
    private static final Log log = LogFactory.getLog(PurAcceptApplyToPuracceptbillService.class.getName());

    /**
     * 按采购订单单据下推并拆单
     * {"splitstrategy": "splitbill"}
     * 按照采购订单的明细行进行下推，并拆单
     * {"splitstrategy": "splitrow"}
     *
     * @param paramMap 请求参数
     * @return 返回结果
     */
    @Override
    public Map<String,Object> acceptApplyToPuracceptbill(final Map<String,Object> paramMap){
        // Starts as success with an empty message, so when both info maps are null or empty no
        // push runs and this default is returned.
        final Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // 来源单据实体标识
        final String sourceEntity = paramMap.get("sourceEntity").toString();
        // 目标单据实体标识
        final String targetEntity = paramMap.get("targetEntity").toString();
        // 下推的来自采购订单的行id
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");
        // 返回回来的销售出库的分录id
        Set<String> salOutEntryIds = (Set<String>) paramMap.get("salOutEntryIds");
        // 返回回来的销售出库的信息
        Map<String, String> salOutInfoMap = (Map<String, String>) paramMap.get("salOutInfoMap");
        // 按照采购订单分录拆单时的销售出库信息
        final LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap =
                (LinkedHashMap<String, List<Map<String, String>>>) paramMap.get("rowSalOutInfoMap");
        // 转换规则参数
        final ConvertRuleElement convertRuleElementParam = new ConvertRuleElement();
        // Only the source and target numbers are set on this element, and the push overloads read
        // just these two values to build PushArgs.
        convertRuleElementParam.setSourceEntityNumber(sourceEntity);
        convertRuleElementParam.setTargetEntityNumber(targetEntity);
        // 加载规则
        List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        // The loaded rules are only checked for presence; none of them is passed on to the push.
        if (ruleList == null || ruleList.isEmpty()) {
            final String errorMessage =
                    ResManager.loadKDString("无可用的转换规则，自动验收失败。",
                            "PurAcceptApplyToPuracceptbillService_0", "scm-pur-mservice", new Object[0]);
            // A missing rule is thrown to the caller as SRMERRORCODE005 rather than returned as a
            // failure entry in resultMap.
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[]{errorMessage});
        } else {
            // The row-split push runs first; passing the LinkedHashMap of lists selects the
            // overload that sets splitstrategy to splitrow.
            if (rowSalOutInfoMap != null && !rowSalOutInfoMap.isEmpty()) {
                // 下推入参参数准备和下推操作的执行的方法
                resultMap.putAll(pushPurAcceptBill(convertRuleElementParam, pushOrderData, rowSalOutInfoMap));
                // putAll replaced succed with the push's own value, so a failed push returns its
                // message at once and nothing is written back to sales outbound entries.
                if (!Boolean.TRUE.equals(resultMap.get("succed"))) {
                    return resultMap;
                }
                // 将采购管理验收单编号回写到销售出库的字段autorecbillno
                saveAutoRecBillNo(resultMap, targetEntity, salOutEntryIds);
            }
            // The bill-split push runs second with the same order rows, and its Map<String,
            // String> selects the splitbill overload. When both run, its data, targetData and
            // message replace those of the first push, and write-back again uses every id in
            // salOutEntryIds.
            if (salOutInfoMap != null && !salOutInfoMap.isEmpty()) {
                // 下推入参参数准备和下推操作的执行的方法
                resultMap.putAll(pushPurAcceptBill(convertRuleElementParam, pushOrderData, salOutInfoMap));
                if (!Boolean.TRUE.equals(resultMap.get("succed"))) {
                    return resultMap;
                }
                // 将采购管理验收单编号回写到销售出库的字段autorecbillno
                saveAutoRecBillNo(resultMap, targetEntity, salOutEntryIds);
            }
        }
        return resultMap;
    }

    /**
     * 将采购管理验收单编号回写到销售出库的字段autorecbillno
     *
     * @param resultMap        返回结果
     * @param targetEntity     目标单据的实体
     * @param salOutEntryIds   销售出库分录内码集合
     */
    private void saveAutoRecBillNo(final Map<String, Object> resultMap,
                                   final String targetEntity, final Set<String> salOutEntryIds) {
        // 存放销售出库分录id和对应的采购管理验收编号
        final Map<String, String> autoNoOfMap = new HashMap<>(16);
        // 从保存后的采购管理验收单据中提取销售出库分录id和对应的采购管理验收编号
        final Set<Long> convertIds = convertIds(salOutEntryIds);
        // Reads target bills whose entries point back at the given sales outbound entry ids. Rows
        // come ordered by id, so if two bills reference entry 1001, the later put keeps the bill
        // with the higher id.
        DataSet dataSet = QueryServiceHelper.queryDataSet("acceptApplyToPuracceptbill",
                targetEntity, "billno,billentry.soubillentryid soubillentryid",
                new QFilter[]{new QFilter("billentry.soubillentryid", "in", convertIds)},
                "id");
        // The DataSet is closed in finally so it is released even when reading a row throws.
        try {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                autoNoOfMap.put(row.getString("soubillentryid"), row.getString("billno"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // When any number was found, the message becomes the map's text, e.g. {1001=B1}, replacing
        // the ok set by the push.
        if (!autoNoOfMap.isEmpty()) {
            resultMap.put("message", autoNoOfMap.toString());
        }
        // 存放销售出库分录内码集合，通过内码集合查询出库单据
        final Set<Long> salOutLongEntryIds = new HashSet<>(16);
        // 拷贝内码
        salOutEntryIds.forEach(salOutEntryId -> salOutLongEntryIds.add(Long.valueOf(salOutEntryId)));
        // 1.查询要保存的销售出库单
        final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_saloutstock",
                "id,billno,materialentry.autorecbillno",
                new QFilter[]{new QFilter("materialentry.id", "in", salOutLongEntryIds)});
        // Each loaded bill brings all its materialentry rows, including rows outside
        // salOutEntryIds; those change only if a bill number maps to their id.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // 2.组装采购管理验收单编号
            // 循环销售出库单
            for (DynamicObject bill : dynamicObjects) {
                final DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                // 获取分录内码，并去获取采购管理验收单号
                for (DynamicObject row : rows) {
                    final String entryId = row.getString("id");
                    final String autoBillNo = autoNoOfMap.get(entryId);
                    // Entries with no matching acceptance bill keep their current autorecbillno;
                    // this method never clears it.
                    if (autoBillNo != null && !autoBillNo.isEmpty()) {
                        // 3.赋值
                        row.set("autorecbillno", autoBillNo);
                    }
                }
            }
        }
        // 4.保存变更的数据
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
    }

    /**
     * Converts string entry ids to Long for the QFilter; an empty input yields a new empty set
     * instead of a parsed copy.
     */
    private Set<Long> convertIds(final Set<String> salOutEntryIds) {
        if (CollectionUtils.isEmpty(salOutEntryIds)) {
            return new HashSet<>(8);
        }
        // Sized to the input because each string gives at most one Long; "7" and "07" both parse
        // to 7 and collapse into one element.
        final Set<Long> salOutEntryIdLongIds = new HashSet<>(salOutEntryIds.size());
        for (final String entryIdStrs : salOutEntryIds) {
            salOutEntryIdLongIds.add(Long.valueOf(entryIdStrs));
        }
        return salOutEntryIdLongIds;
    }

    /**
     * 删除采购管理验收单
     *
     * @param paramMap 请求参数
     */
    @Override
    public Map<String, Object> acceptApplyDelPuracceptbill(final Map<String, Object> paramMap) {
        // Default is success, and it stays so when the delete returns a null OperationResult.
        final Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Both imReceiveBillIds and imReceiveBillNo must be present in paramMap, since isEmpty is
        // called on each without a null check.
        final Set<Long> imReceiveBillIds = (Set<Long>) paramMap.get("imReceiveBillIds");
        // 需要清空自动验收单号的单据编号
        final Set<String> numberSet = (Set<String>) paramMap.get("imReceiveBillNo");
        // With bill ids, the bills are deleted first and the numbers cleared only after a
        // successful delete; without ids, only the numbers are cleared.
        if (!imReceiveBillIds.isEmpty()) {
            // 删除采购管理验收单
            OperationResult operationResult = null;
            try {
                final OperateOption operateOption = OperateOption.create();
                // ishasright is passed as true in the operate option, the same way the save in the
                // private push does it.
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                operationResult = OperationServiceHelper.executeOperate("delete", PM_PURACCEPTBILL,
                        imReceiveBillIds.toArray(), operateOption);
                if (operationResult != null) {
                    // Success needs at least one deleted primary key; a successful result with no
                    // deleted keys takes the failure branch.
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        // clearSaloutEntryAutoAcceptBillNo is called through DispatchServiceHelper
                        // on the scm/pur IBillGenericService with the whole number set as its one
                        // argument; an exception from it lands in the catch below.
                        if (!numberSet.isEmpty()) {
                            // 清空销售出库分录的自动验收单号
                            DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                                    "clearSaloutEntryAutoAcceptBillNo", new Object[]{numberSet});
                        }
                    } else {
                        resultMap.put("succed", Boolean.FALSE);
                        final StringBuilder messageError = new StringBuilder();
                        final String message = operationResult.getMessage();
                        // Blank messages and the literal text null are skipped, so the error text
                        // holds only real messages, one per line.
                        if (StringUtils.isNotBlank(message) && !"null".equalsIgnoreCase(message)) {
                            messageError.append(message).append(System.lineSeparator());
                        }
                        operationResult.getAllErrorOrValidateInfo()
                                .forEach(row -> messageError.append(row.getMessage()).append(System.lineSeparator()));
                        resultMap.put("message", messageError.toString());
                        // This KDException is caught by the catch block below, so the caller gets
                        // SRMERRORCODE003 carrying this text rather than a returned map.
                        throw new KDException(new ErrorCode("SRMERRORCODE002", messageError.toString()),
                                new Object[]{messageError.toString()});
                    }
                }
            } catch (Throwable throwable) {
                log.error(throwable);
                resultMap.put("succed", Boolean.FALSE);
                // Every failure in the try ends here and is rethrown as SRMERRORCODE003; its
                // message is the throwable's own text, or a localized fallback when that is null.
                resultMap.put("message", ExceptionUtil.getStackTrace(throwable));
                final String errorMessage =
                        throwable.getMessage() != null ? throwable.getMessage() :
                                ResManager.loadKDString("发生了意料之外的异常。",
                                        "PurAcceptApplyToPuracceptbillService_1",
                                        "scm-pur-mservice", new Object[0]);
                throw new KDException(new ErrorCode("SRMERRORCODE003", errorMessage),
                        new Object[]{errorMessage});
            }
        } else {
            // With no bill ids, the auto-acceptance numbers are still cleared; this call sits
            // outside any try, so its exceptions reach the caller unchanged.
            if (!numberSet.isEmpty()) {
                // 清空销售出库分录的自动验收单号
                DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                        "clearSaloutEntryAutoAcceptBillNo", new Object[]{numberSet});
            }
        }
        return resultMap;
    }

    /**
     * 来源单据进行下推目标单据，下推入参参数准备(销售出库和采购订单指定下推(分录id分组或分录key拆单))
     *
     * @param element         转换规则
     * @param pushOrderData   下推的来自采购订单的行id
     * @param salOutInfoMap   返回回来的销售出库的信息
     * @return 返回信息
     */
    public static Map<String, Object> pushPurAcceptBill(final ConvertRuleElement element,
                                                        final Map<Long, Collection<Long>> pushOrderData,
                                                        final Map<String, String> salOutInfoMap) {
        // The rule element supplies only the source and target entity numbers.
        final String srcEntity = element.getSourceEntityNumber();
        final String tarEntity = element.getTargetEntityNumber();

        final PushArgs pushArgs = new PushArgs();
        final List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        // A conversion report is requested so the failure path can read per-bill fail messages
        // from getBillReports.
        pushArgs.setBuildConvReport(true);

        // 下推行选中的采购订单的分录的数据
        for (final Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            // Each order id key gives one selected row per entry id, all on billentry;
            // {10=[101,102]} yields two rows with primary key 10 and entry keys 101 and 102.
            final Long entryKey = entry.getKey();
            for (final Long next : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(entryKey);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(next);
                selectedRowList.add(listSelectedRow);
            }
        }
        // From here on, only the splitbill strategy and the plain string values differ from the
        // row-split overload.
        pushArgs.setSelectedRows(selectedRowList);

        // 拆单策略
        pushArgs.addCustomParam("splitstrategy", "splitbill");
        // 采购验收申请下推标识
        pushArgs.addCustomParam("ispur", "true");
        // 销售出库单和其携带的数据
        for (final Map.Entry<String, String> entry : salOutInfoMap.entrySet()) {
            // Each sales outbound key and value is added unchanged as its own custom parameter.
            pushArgs.addCustomParam(entry.getKey(), entry.getValue());
        }
        return pushPurAcceptBill(pushArgs);
    }

    /**
     * 来源单据进行下推目标单据进行拆单，下推入参参数准备
     *
     * @param element         转换规则
     * @param pushOrderData   下推的来自采购订单的行id
     * @param rowSalOutInfoMap   返回回来的销售出库的信息
     * @return 返回结果
     */
    public static Map<String, Object> pushPurAcceptBill(final ConvertRuleElement element,
                                                        final Map<Long, Collection<Long>> pushOrderData,
                                                        final LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap) {
        final String srcEntity = element.getSourceEntityNumber();
        final String tarEntity = element.getTargetEntityNumber();

        final PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);

        // 下推行选中的采购订单的分录的数据
        for (final Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            // Same pairing as the splitbill overload: one ListSelectedRow per order id and entry
            // id.
            final Long entryKey = entry.getKey();
            for (final Long next : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(entryKey);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(next);
                selectedRowList.add(listSelectedRow);
            }
        }
        // The split strategy set next is splitrow, which splits by purchase order entry and
        // matches the per-row sales outbound lists below.
        pushArgs.setSelectedRows(selectedRowList);
        // 拆单策略
        pushArgs.addCustomParam("splitstrategy", "splitrow");
        // 采购验收申请下推标识
        pushArgs.addCustomParam("ispur", "true");
        // 销售出库单和其携带的数据
        for (final Map.Entry<String, List<Map<String, String>>> entry : rowSalOutInfoMap.entrySet()) {
            // Each key's list of maps is serialized into one JSON string so it fits a single
            // string custom parameter; the LinkedHashMap keeps the keys in insertion order.
            pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return pushPurAcceptBill(pushArgs);
    }

    /**
     * 下推操作的执行的方法
     *
     * @param pushArgs  下推参数
     * @return 返回信息
     */
    private static Map<String, Object> pushPurAcceptBill(final PushArgs pushArgs) {
        // Starts as failure with a localized no-message text and turns to success only after a
        // save that returns at least one primary key.
        final Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed",Boolean.FALSE);
        returnMap.put("message",
                ResManager.loadKDString("没有消息",
                        "PurAcceptApplyToPuracceptbillService_2",
                        "scm-pur-mservice",new Object[0]));
        // Sets the report flag again and adds botp_outformula as true, so every push through here
        // carries both, whichever overload built the args.
        pushArgs.setBuildConvReport(true);
        pushArgs.addCustomParam("botp_outformula",String.valueOf(Boolean.TRUE));
        // 执行下推
        final ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        // On a failed push nothing is saved; the message joins a localized header, the result
        // message and each bill report's fail message.
        if (!result.isSuccess()) {
            returnMap.put("succed", Boolean.FALSE);
            final StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("采购订单下推单据异常。",
                    "PurAcceptApplyToPuracceptbillService_3",
                    "scm-pur-mservice", new Object[0]))
                    .append("\t\n");
            message.append(result.getMessage());
            result.getBillReports().forEach(row -> {
                message.append(row.getFailMessage());
            });
            returnMap.put("message", message.toString());
            log.info("@@@采购订单下推采购管理验收单异常：" + result.getMessage());
            return returnMap;
        }
        // 下推后保存数据  根据主实体类型加载参照数据
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        // Fills reference data on the loaded target objects through
        // BusinessDataServiceHelper.loadRefence.
        final IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };

        // Target objects are taken from the push result first, and release is called only
        // afterwards with the same provider and type.
        final List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
        result.release(refDataProvider, mainType);
        final List<Object> pkIds = new ArrayList<Object>(targetData.size());
        OperationResult operationResult;
        try {
            final OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            // Saves all generated target bills in one call with ishasright set to true.
            operationResult = SaveServiceHelper.saveOperate(pushArgs.getTargetEntityNumber(),
                    targetData.toArray(new DynamicObject[0]), operateOption);
            if (operationResult != null) {
                // On success the map carries the saved primary keys as data and the generated
                // objects as targetData; the caller merges both into its own result.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    pkIds.addAll(operationResult.getSuccessPkIds());
                    returnMap.put("data", pkIds);
                    returnMap.put("targetData", targetData);
                    returnMap.put("message", "ok");
                    returnMap.put("succed", Boolean.TRUE);
                } else {
                    // A failed save, or one with no saved keys, returns the save message and every
                    // error or validation message, each followed by a tab and newline.
                    returnMap.put("succed",Boolean.FALSE);
                    final StringBuilder messageError = new StringBuilder();
                    messageError.append(operationResult.getMessage()).append("\t\n");
                    operationResult.getAllErrorOrValidateInfo()
                            .forEach(row -> messageError.append(row.getMessage()).append("\t\n"));
                    returnMap.put("message",messageError.toString());
                }
            }
        } catch (Throwable throwable) {
            // Save exceptions are logged and returned as a failure map holding the stack trace,
            // not thrown, unlike in the delete method.
            log.error(throwable);
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ExceptionUtil.getStackTrace(throwable));
        }
        // If saveOperate returned null, the initial failure values are what gets returned.
        return returnMap;
    }
}
