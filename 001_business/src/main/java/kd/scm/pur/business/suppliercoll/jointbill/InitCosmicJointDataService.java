/*
 * Converts string bill ids into numeric id sets and runs a push operation for each bill type in
 * turn: purchase orders, order changes, acceptance bills (twice), receiving bills and inbound
 * bills. Every non-null OperationResult is added to a list held by the instance.
 * storeInitiateSyncLog reads that list, so it only reports results if executeInitData ran first on
 * the same instance. It joins bill numbers, validation errors and error messages into three text
 * blocks and stores them as JSON with the batch size and the inherited executeBillMap under a
 * trace id.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * 协同采购 服务构造器
 */
final class InitCosmicJointDataService extends AbstractInitJointDataService {

    /**
     * Written by executeCosmicBatchSync and read by storeInitiateSyncLog. The list is never
     * cleared, but the helper builds a new instance for each run, so it holds only that run's
     * results.
     */
    private final List<OperationResult> operationResultList = new ArrayList<>(1024);

    @Override
    protected void executeInitData(Collection<String> orderBillIdsParam, Collection<String> orderChangeBillIdsParam,
                                   Collection<String> acceptBillIdsParam, Collection<String> receiptBillIdsParam,Collection<String> inBillBillIdsParam) {
        // Delegates with the same five collections in the same order. A null collection fails with
        // a NullPointerException at its forEach in the next method.
        this.executeCosmicBatchSync(orderBillIdsParam, orderChangeBillIdsParam, acceptBillIdsParam, receiptBillIdsParam,inBillBillIdsParam);
    }


    /**
     * 协同采购 依次执行各单据的操作接口
     * <ol>
     *     <li>采购订单: autopushpurorder</li>
     *     <li>采购变更单: autopushpurorderchange</li>
     *     <li>验收单: autopushpurreceipt</li>
     *     <li>验收单: autopushpurreturn</li>
     *     <li>收货单: scpautopush</li>
     *     <li>入库单: scpautopush</li>
     * </ol>
     * @param orderBillIdsParam 源单订单ID集合
     * @param orderChangeBillIdsParam 源单订单变更ID集合
     * @param acceptBillIdsParam 验退单ID集合
     */
    private void executeCosmicBatchSync(Collection<String> orderBillIdsParam, Collection<String> orderChangeBillIdsParam,
                                        Collection<String> acceptBillIdsParam, Collection<String> receiptBillIdsParam,Collection<String> inBillBillIdsParam) {
        // 执行
        OperateOption operateOption = OperateOption.create();
        // The same option object, with this variable set to the string "true", is passed to all
        // six operation calls below.
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // The sets drop duplicate ids, so the inputs "1001" and "1001" give one id 1001.
        // Long.parseLong throws NumberFormatException on a non-numeric id before any operation
        // runs.
        Collection<Long> orderBillIds = new HashSet<>(1024);
        Collection<Long> orderChangeBillIds = new HashSet<>(1024);
        Collection<Long> acceptBillIds = new HashSet<>(1024);
        Collection<Long> receiptBillIds = new HashSet<>(1024);
        Collection<Long> inBillBillIds = new HashSet<>(1024);
        orderBillIdsParam.forEach(row -> orderBillIds.add(Long.parseLong(row)));
        orderChangeBillIdsParam.forEach(row -> orderChangeBillIds.add(Long.parseLong(row)));
        acceptBillIdsParam.forEach(row -> acceptBillIds.add(Long.parseLong(row)));
        receiptBillIdsParam.forEach(row -> receiptBillIds.add(Long.parseLong(row)));
        inBillBillIdsParam.forEach(row -> inBillBillIds.add(Long.parseLong(row)));

        // 采购订单生成协同采购单: operationNumber:autopushpurorder
        OperationResult operationOrder = OperationServiceHelper.executeOperate("autopushpurorder",
                "pm_purorderbill", orderBillIds.toArray(), operateOption);
        // Null results are skipped so the log loop never dereferences one. Each call runs no
        // matter what the previous call returned.
        if (operationOrder != null) {
            operationResultList.add(operationOrder);
        }
        // 采购变更单生成协同变更单: operationNumber:autopushpurorderchange
        OperationResult operationOrderChange = OperationServiceHelper.executeOperate("autopushpurorderchange",
                "pm_xpurorderbill", orderChangeBillIds.toArray(), operateOption);
        if (operationOrderChange != null) {
            operationResultList.add(operationOrderChange);
        }
        // 验收单: operationNumber:autopushpurreceipt
        OperationResult operationAccept = OperationServiceHelper.executeOperate("autopushpurreceipt",
                "pm_puracceptbill", acceptBillIds.toArray(), operateOption);
        if (operationAccept != null) {
            operationResultList.add(operationAccept);
        }
        // 验收单: operationNumber:autopushpurreturn
        OperationResult operationAcceptReturn = OperationServiceHelper.executeOperate("autopushpurreturn",
                "pm_puracceptbill", acceptBillIds.toArray(), operateOption);
        if (operationAcceptReturn != null) {
            operationResultList.add(operationAcceptReturn);
        }
        // 收货单: operationNumber:scpautopush
        OperationResult operationReceipt = OperationServiceHelper.executeOperate("scpautopush",
                "im_purreceivebill", receiptBillIds.toArray(), operateOption);
        if (operationReceipt != null) {
            operationResultList.add(operationReceipt);
        }

        // 入库单: operationNumber:scpautopush
        OperationResult operationInBill = OperationServiceHelper.executeOperate("scpautopush",
                "im_purinbill", inBillBillIds.toArray(), operateOption);
        if (operationInBill != null) {
            operationResultList.add(operationInBill);
        }

    }

    /**
     * 保存到日志信息
     * <br/>   前提是已经拿到执行结果信息
     */
    @Override
    protected void storeInitiateSyncLog(String traceId) {
        // 准备数据
        Map<String, String> configMap = new HashMap<>(16);
        // batchSize is inherited and is only recorded in the log config here; the operation calls
        // above do not use it.
        configMap.put(PurSupplierCollInitiateHelper.BATCHSIZE, String.valueOf(batchSize));
        Map<String, String> resultMap = new HashMap<>(16);
        // 执行结果中抽取错误信息
        StringBuilder errorMessage = new StringBuilder();
        StringBuilder validMessage = new StringBuilder();
        StringBuilder successMessage = new StringBuilder();
        // Results are handled in the order they were added, so messages appear grouped by bill
        // type in the order of the calls above.
        for (OperationResult operationResult : operationResultList) {
            Map<Object, String> resultBillNos = operationResult.getBillNos();
            // A null bill-number map is skipped. The keys are ignored and only the bill numbers
            // are written, one per line.
            if (resultBillNos != null) {
                for (Map.Entry<Object, String> entry : resultBillNos.entrySet()) {
                    successMessage.append(entry.getValue()).append(System.lineSeparator());
                }
            }
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            allErrorInfo.forEach(row -> errorMessage.append(row.getMessage()).append(System.lineSeparator()));
            List<ValidateResult> validateResults = operationResult.getValidateResult().getValidateErrors();
            validateResults.forEach(row -> validMessage.append(row.getMessage()).append(System.lineSeparator()));
        }
        // With no results, or none with content, each of the three entries is an empty string.
        resultMap.put("successMessage", successMessage.toString());
        resultMap.put("validMessage", validMessage.toString());
        resultMap.put("errorMessage", errorMessage.toString());
        // Three maps are serialized to JSON: the config holding the batch size, the bills the run
        // was asked to process, and the success, validation and error texts.
        PurSupplierCollInitiateHelper.storeInitiateSyncLog(
                traceId,
                SerializationUtils.toJsonString(configMap),
                SerializationUtils.toJsonString(executeBillMap),
                SerializationUtils.toJsonString(resultMap)
        );
    }
}
