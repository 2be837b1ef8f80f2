/*
 * Contract for pushing an acceptance application into a purchase acceptance bill and for deleting
 * that bill again, with both directions passing untyped parameter and result maps.
 */
package kd.scm.pur.service;

import java.util.Map;

/**
 * 自动验收申请推采购管理验收单服务
 */
public interface IPurAcceptApplyToPuracceptbillService {

    Map<String, Object> acceptApplyToPuracceptbill(Map<String, Object> paramMap);

    Map<String, Object> acceptApplyDelPuracceptbill(Map<String, Object> paramMap);
}
