/*
 * Offers two supplier collaboration entry points that reject a null or empty supplierIds
 * collection and otherwise delegate to helpers. One queries whether collaboration is enabled per
 * supplier; the other inserts collaboration records for external suppliers.
 */
package kd.scm.pur.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierJointControlHelper;

/**
 * description: 供应商协同相关公共服务
 */
public final class PurSupplierJointControlService implements IPurSupplierJointControlService {
	private static final Log log = LogFactory.getLog(PurSupplierJointControlService.class);

    /**
     * customParamMap is passed to the helper unchanged, and the helper's map is returned as is.
     */
    public Map<Long, Boolean> querySupplierEnableColl(Collection<Long> supplierIds, Map<String,String> customParamMap) {
        if (supplierIds != null && !supplierIds.isEmpty()) {
            return PurSupplierJointControlHelper.querySupplierCollEnable(supplierIds, customParamMap);
        }
        // A null or empty collection raises a KDException with an empty error code and a localized
        // message, rather than returning an empty map.
        throw new KDException(new ErrorCode("", ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。", "PurSupplierJointControlService_0", "scm-pur-mservice", new Object[0])),
                new Object[0]);
    }

    /**
     * Unlike the query method this one is static, so it is called on the class. It reports empty
     * input with the same message key.
     */
    public static Map<Long, Boolean> updateOrInsertSupplierColl(Collection<Long> supplierIds,
            Map<String, String> customParamMap) {
        if (supplierIds != null && !supplierIds.isEmpty()) {
            return PurSupplierCollInitiateHelper.insertExternalSupplierColl(supplierIds, customParamMap);
        }
        throw new KDException(new ErrorCode("", ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。", "PurSupplierJointControlService_0", "scm-pur-mservice", new Object[0])),
                new Object[0]);
    }
}
