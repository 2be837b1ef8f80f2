/*
 * Contract answering, for each supplier id given, a Boolean flag from the collaboration check,
 * with custom parameters passed through.
 */
package kd.scm.pur.service;

import java.util.Collection;
import java.util.Map;

/**
 * description: 供应商协同相关公共服务
 */
public interface IPurSupplierJointControlService {

    Map<Long, Boolean> querySupplierEnableColl(Collection<Long> supplierIds, Map<String, String> customParamMap);
}
