/*
 * Provides the shared skeleton for services that initialise joint bill data in batches from
 * grouped bill ids. A caller first hands over the bill id map and batch size through
 * initExecuteParam, then calls processInitData, which splits the map by bill type, runs the
 * subclass's executeInitData and always writes a sync log. Subclasses supply the real work by
 * overriding executeInitData and use getCurrIds to slice their id lists into batches.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * 初始化校准公共服务 - 数据准备接口抽象层
 * 功能描述：需要指定批量同步服务具体实现的service的初始化步骤：
 * <ol>
 * <li> 依赖服务器的构造调用executeInitJointBill</li>
 * <li> 进行处理initExecuteParam 、processInitData</li>
 * </ol>
 */
abstract class AbstractInitJointDataService implements InitJointDataService {
    protected static final Log log = LogFactory.getLog(AbstractInitJointDataService.class);

    /**
     * Set only by initExecuteParam. It is read by storeInitiateSyncLog and is meant for getCurrIds
     * slicing.
     */
    protected int batchSize;
    /**
     * 执行单据集合 key : 单据类型、value : 单据ID集合
     */
    protected final Map<String, Collection<String>> executeBillMap = new HashMap<>(1024);

    @Override
    public Map<String, Map<String, String>> processQueryData() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public final void processInitData() {
        String traceId = RequestContext.get().getTraceId();
        try {
            // The order and order-change entries must be present: copying a missing entry throws
            // NullPointerException. The remaining bill types are passed as is and may be null.
            List<String> orderBillIds = new ArrayList<>(executeBillMap.get(PurSupplierCollInitiateHelper.ORDERBILLIDS));
            List<String> orderChangeBillIds = new ArrayList<>(executeBillMap.get(PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS));
            Collection<String> acceptBillIds = executeBillMap.get(PurSupplierCollInitiateHelper.ACCEPTBILLIDS);
            Collection<String> receiptBillIds = executeBillMap.get(PurSupplierCollInitiateHelper.RECEIPTBILLIDS);
            Collection<String> imStockBillIds =executeBillMap.get(PurSupplierCollInitiateHelper.INBILLBILLIDS);
            executeInitData(orderBillIds, orderChangeBillIds, acceptBillIds, receiptBillIds,imStockBillIds);
            storeInitiateSyncLog(traceId);
        } catch (RuntimeException runtimeException) {
            // The log is written on a RuntimeException too, then the exception is rethrown so
            // callers still see the failure.
            storeInitiateSyncLog(traceId);
            throw runtimeException;
        }
    }

    /**
     * 初始化执行参数
     */
    public final void initExecuteParam(Map<String, Collection<String>> executeBillMap, Integer batchSize) {
        // putAll merges into the existing map, so a second call adds to or replaces keys rather
        // than clearing old ones; a null batchSize throws on unboxing.
        this.executeBillMap.putAll(executeBillMap);
        this.batchSize = batchSize;
    }

    protected void executeInitData(Collection<String> orderBillIdsParam, Collection<String> orderChangeBillIdsParam,
                                   Collection<String> receiptBillIdsParam, Collection<String> inBillBillIdsParam) {
        // Lets subclasses without acceptance bills use the five-argument form, passing an empty
        // acceptance list in that slot.
        this.executeInitData(orderBillIdsParam, orderChangeBillIdsParam, new ArrayList<>(), receiptBillIdsParam, inBillBillIdsParam);
    }

    /**
     * Does nothing here; subclasses override it to process each bill type.
     */
    protected void executeInitData(Collection<String> orderBillIdsParam, Collection<String> orderChangeBillIdsParam,
                                   Collection<String> acceptBillIdsParam, Collection<String> receiptBillIdsParam,Collection<String> inBillBillIdsParam) {
    }


    /**
     * 保存到日志信息
     * <br/>   前提是已经拿到执行结果信息
     */
    protected void storeInitiateSyncLog(String traceId) {
        // 准备数据
        Map<String, String> configMap = new HashMap<>(16);
        // The configuration part of the log records only the batch size as text.
        configMap.put(PurSupplierCollInitiateHelper.BATCHSIZE, String.valueOf(batchSize));

        Map<String, String> resultMap = new HashMap<>(16);
        // The result part always carries these three message keys.
        resultMap.put("successMessage", "");
        resultMap.put("validMessage", "");
        resultMap.put("errorMessage", "");
        PurSupplierCollInitiateHelper.storeInitiateSyncLog(
                traceId,
                SerializationUtils.toJsonString(configMap),
                SerializationUtils.toJsonString(executeBillMap),
                SerializationUtils.toJsonString(resultMap)
        );
    }


    /**
     * 按批次截取当前批次的ID
     * @param pkIds           ID集合
     * @param batchSize       每批数据量
     * @param seq             当前批次（从0开始）
     */
    protected final List<String> getCurrIds(List<String> pkIds, int batchSize, int seq) {
        List<String> ids = new ArrayList<>();
        // The window is [seq*batchSize, seq*batchSize+batchSize), clipped to the list end.
        // Example: 5 ids, batchSize 2, seq 2 gives begin 4, end 6, so only the id at index 4; a
        // seq past the end gives an empty list.
        int begin = seq * batchSize;
        int end = begin + batchSize;
        for (int i = begin; i < end; i++) {
            if(i<pkIds.size()){
                ids.add(pkIds.get(i));
            }
        }
        return ids;
    }
}
