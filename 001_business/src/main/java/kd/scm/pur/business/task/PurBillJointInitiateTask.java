/*
 * Scheduled task that decodes a JSON map of bill keys to id lists from its parameters and hands
 * it, with the execution channel and a batch size, to the joint bill initialization service.
 */
package kd.scm.pur.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.business.suppliercoll.jointbill.PurInitJointDataServiceHelper;

/**
 * 启用采购协同单据同步任务：按 executebillstring 中的单据执行协同生单
 */
public class PurBillJointInitiateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Collection<String>> executeBillMap = new HashMap<>(8);
        // Each key and id is turned into a String whatever JSON type it was parsed as, so numeric
        // ids arrive as text; each value must be a collection or the cast fails.
        SerializationUtils.fromJsonString(String.valueOf(map.get(PurSupplierCollInitiateHelper.EXECUTEBILLSTRING)), Map.class)
                .forEach((k, v) -> {
                    List<String> billIds = new ArrayList<>();
                    ((Collection<?>) v).forEach(id -> billIds.add(String.valueOf(id)));
                    executeBillMap.put(String.valueOf(k), billIds);
                });
        // Without a batch size parameter the helper's default operation batch count is used; a
        // given value is parsed from its text, so it must be an integer string.
        Object batchSize = map.get(PurSupplierCollInitiateHelper.BATCHSIZE);
        PurInitJointDataServiceHelper.executeInitJointBill((String) map.get(PurSupplierCollInitiateHelper.EXECUTECHANNEL),
                executeBillMap, batchSize == null ? PurSupplierCollInitiateHelper.getOpBatchCount() : Integer.valueOf(batchSize.toString()));
    }
}
