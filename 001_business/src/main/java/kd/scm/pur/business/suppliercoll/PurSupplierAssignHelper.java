/*
 * Enables or disables collaboration registration records for suppliers. insertSupplierColl maps
 * every id to enable and delegates to updateSupplierColl, which loads existing records and
 * suppliers in bulk, sets enable and disable times on a state change, and saves all touched
 * records in one call. The result per supplier only tells whether the supplier exists.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购协同注册供应商(pur_suppliercollinfo)的新增与更新
 */
public final class PurSupplierAssignHelper {

    /**
     * 供应商启用协同：没有记录的新增，停用的重新启用
     *
     * @return 供应商ID -> 是否成功
     */
    public Map<Long, Boolean> insertSupplierColl(Collection<Long> supplierIds, Map<String, String> customParamMap) {
        Map<Long, Boolean> supplierUpdateInfoMap = new HashMap<>(supplierIds.size());
        // Duplicate ids collapse into one map key.
        supplierIds.forEach(id -> supplierUpdateInfoMap.put(id, Boolean.TRUE));
        return updateSupplierColl(supplierUpdateInfoMap, customParamMap);
    }

    /**
     * 按映射启用(true)或停用(false)供应商协同，记录启用/停用时间和处理来源
     *
     * @return 供应商ID -> 是否成功（供应商不存在为false）
     */
    public Map<Long, Boolean> updateSupplierColl(Map<Long, Boolean> supplierUpdateInfoMap, Map<String, String> customParamMap) {
        Map<Long, Boolean> resultMap = new HashMap<>(supplierUpdateInfoMap.size());
        Collection<Long> supplierIds = supplierUpdateInfoMap.keySet();
        Map<Long, DynamicObject> collInfoMap = new HashMap<>(supplierIds.size());
        for (DynamicObject collInfo : BusinessDataServiceHelper.load("pur_suppliercollinfo",
                "supplier,enable,enabletime,disabletime,processsource", new QFilter("supplier.id", "in", supplierIds).toArray())) {
            // If two records point to the same supplier, the one loaded later replaces the earlier
            // in the map.
            collInfoMap.put(collInfo.getDynamicObject("supplier").getLong("id"), collInfo);
        }
        Map<Long, DynamicObject> supplierMap = new HashMap<>(supplierIds.size());
        // Suppliers missing from the cache result stay absent from supplierMap and are reported
        // false below.
        BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier").values()
                .forEach(supplier -> supplierMap.put(supplier.getLong("id"), supplier));
        Date now = TimeServiceHelper.now();
        List<DynamicObject> saveList = new ArrayList<>(supplierIds.size());
        for (Map.Entry<Long, Boolean> entry : supplierUpdateInfoMap.entrySet()) {
            DynamicObject supplier = supplierMap.get(entry.getKey());
            DynamicObject collInfo = collInfoMap.get(entry.getKey());
            boolean enable = Boolean.TRUE.equals(entry.getValue());
            // Only existence decides the result, so a disable request for a supplier without a
            // record still reports true.
            resultMap.put(entry.getKey(), supplier != null);
            // No new record is created only to disable it, since there is nothing to turn off.
            if (supplier == null || (collInfo == null && !enable)) {
                continue;
            }
            if (collInfo == null) {
                collInfo = BusinessDataServiceHelper.newDynamicObject("pur_suppliercollinfo");
                collInfo.set("supplier", supplier);
            }
            // Times move only on a real transition: re-enabling an enabled record keeps its
            // enabletime, and enabling a disabled one clears the old disabletime.
            if (enable && !collInfo.getBoolean("enable")) {
                collInfo.set("enabletime", now);
                collInfo.set("disabletime", null);
            } else if (!enable && collInfo.getBoolean("enable")) {
                collInfo.set("disabletime", now);
            }
            collInfo.set("enable", enable);
            // customParamMap must not be null; processsource is only overwritten when that key is
            // present, otherwise the stored value is kept.
            if (customParamMap.containsKey(PurSupplierCollInitiateHelper.PROCESSSOURCE)) {
                collInfo.set("processsource", customParamMap.get(PurSupplierCollInitiateHelper.PROCESSSOURCE));
            }
            saveList.add(collInfo);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return resultMap;
    }
}
