/*
 * Service contract that other applications use to drive purchase collaboration bills. Most methods
 * take and return untyped Map<String, Object> values, so the keys are an unchecked agreement
 * between caller and implementation. Every method except pushAcceptBillByPurSaloutstock declares
 * throws Exception. ServiceFactory resolves this interface by its simple name.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购协同单据通用服务：供其他应用同步采购单据
 */
public interface IBillGenericService {

    boolean isCQConfig() throws Exception;

    boolean isEASConfig() throws Exception;

    String getConnectErp() throws Exception;

    Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception;

    Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception;

    Map<String, Object> purOrderBillActiveToPurOrderOp(Map<String, Object> map) throws Exception;

    Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception;

    Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception;

    Map<String, Object> updateSouStatus(Map<String, Object> map) throws Exception;

    Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception;

    void updatePurInvoiceEntry(Map<String, Object> map) throws Exception;

    /**
     * Marked deprecated: it stays callable, but new callers should not build on it.
     */
    @Deprecated
    void updatePurInvoice(Map<String, Object> map) throws Exception;

    Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception;

    Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception;

    void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception;

    void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception;

    /**
     * This is the only method here without throws Exception, so callers are not forced to catch
     * checked exceptions for it.
     */
    List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys, Map<String, String> paramMap);

    Map<String, String> getStockExtPro() throws Exception;

    Map<String, String> getOrderBillExtPro() throws Exception;
}
