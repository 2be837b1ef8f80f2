/*
 * Runs an initialization pass. It builds a service for the channel, hands it the bill map and
 * batch size, and then starts processing.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.Collection;
import java.util.Map;

/**
 * 初始化校准公共服务 - 数据准备类帮助类
 *    功能描述：构建服务实现类并执行
 */
public final class PurInitJointDataServiceHelper {

    /**
     * 构造需要执行服务实现
     * @param executeChannel 业务对接渠道，用于构造具体实现service的标识
     * @param executeBillMap 执行单据集合，用于业务执行这些单据的生单。
     * @param batchSize 执行批量大小
     */
    public static void executeInitJointBill(String executeChannel, Map<String, Collection<String>> executeBillMap, Integer batchSize) {
        AbstractInitJointDataService initJointDataService = getInitJointDataService(executeChannel);
        // Parameters must be set before processInitData.
        initJointDataService.initExecuteParam(executeBillMap, batchSize);
        initJointDataService.processInitData();
    }

    /**
     * executeChannel is ignored; every channel gets a new InitCosmicJointDataService.
     */
    private static  AbstractInitJointDataService getInitJointDataService(String executeChannel) {
        // 当前仅有一种实现，不区分渠道
        return new InitCosmicJointDataService();
    }
}
