/*
 * Scheduled task with two modes. When supplierUpdateInfoMap is present it decodes it, applies the
 * enable or disable flags and stops; otherwise it collects every supplier flagged issuppcolla,
 * keeps the ids returned by getUnLockSupplierIds and enables collaboration for them.
 * customParamMap is decoded first because both modes pass it on.
 */
package kd.scm.pur.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierAssignHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * 启用采购协同数据同步任务：有 supplierUpdateInfoMap 时按映射更新，否则把协同供应商(issuppcolla)初始化为采购协同注册供应商
 */
public class PurSupplierCollInitializeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, String> customParamMap = new HashMap<>(16);
        Object customParam = map.get("customParamMap");
        if (customParam != null) {
            SerializationUtils.fromJsonString(customParam.toString(), Map.class)
                    .forEach((k, v) -> customParamMap.put(String.valueOf(k), String.valueOf(v)));
        }
        Object updateInfo = map.get("supplierUpdateInfoMap");
        if (updateInfo != null) {
            Map<Long, Boolean> supplierUpdateInfoMap = new HashMap<>(16);
            SerializationUtils.fromJsonString(updateInfo.toString(), Map.class)
                    .forEach((k, v) -> supplierUpdateInfoMap.put(Long.valueOf(String.valueOf(k)), Boolean.valueOf(String.valueOf(v))));
            PurSupplierCollInitiateHelper.updateSupplierColl(supplierUpdateInfoMap, customParamMap);
            return;
        }
        Collection<Long> supplierIds = new ArrayList<>(64);
        QueryServiceHelper.query("bd_supplier", "id", new QFilter[]{new QFilter("issuppcolla", "=", "1")})
                .forEach(row -> supplierIds.add(row.getLong("id")));
        Collection<Long> unLockSupplierIds = PurSupplierCollInitiateHelper.getUnLockSupplierIds(supplierIds);
        // Nothing is done when the lock step returned no supplier ids.
        if (unLockSupplierIds.isEmpty()) {
            return;
        }
        try {
            new PurSupplierAssignHelper().insertSupplierColl(unLockSupplierIds, customParamMap);
        } finally {
            PurSupplierCollInitiateHelper.clearSupplierLock(unLockSupplierIds);
        }
    }
}
