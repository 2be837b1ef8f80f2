/*
 * Decides, for each supplier id given, whether the supplier takes part in collaborative
 * purchasing, returning a map with an entry for every input id. Suppliers are first looked up in
 * pur_suppliercollinfo records that are valid for the bill date. Any still undecided are checked
 * through the issuppcolla flag on bd_supplier, found by their own id or, when a main organization
 * is given, by masterid within the suppliers available to that organization. Suppliers still
 * without a record default to false.
 */
package kd.scm.pur.business.suppliercoll;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// 购销 《供应商协同采购管理》标准服务 辅助类
public final class PurSupplierJointControlHelper {
    private static final Log log = LogFactory.getLog(PurSupplierJointControlHelper.class);



    /**
     * 判断参数[supplierIds集合]中的供应商是否协同采购
     *
     * @param supplierIds（非空）
     * @param customParamMap（billDate + mainOrgId）
     * @return java.util.Map<java.lang.Long, java.lang.Boolean>
     */
    public static Map<Long, Boolean> querySupplierCollEnable(Collection<Long> supplierIds, Map<String, String> customParamMap) {
        // A null or empty id collection is rejected with a KDException; customParamMap must not be
        // null because its keys are read below.
        if (supplierIds == null || supplierIds.isEmpty()) {
            throw new KDException(new ErrorCode("", ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。", "PurSupplierJointControlHelper_0", "scm-pur-business", new Object[0])), new Object[0]);
        }
        if (log.isInfoEnabled()) {
            log.info("PurSupplierAssignHelper#querySupplierEnableColl#supplierIds:{},customParamMap:{}",
                    SerializationUtils.toJsonString(supplierIds),
                    SerializationUtils.toJsonString(customParamMap));
        }

        QFilter supplierCollQFilter = new QFilter("supplier.id", "in", supplierIds);
        String billDateString = customParamMap.get("billDate");
        // billDate must match this pattern. If it fails to parse, the warning is logged and no
        // date condition is added, leaving only the supplier id condition.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (billDateString != null) {
            try {
                Date date = sf.parse(billDateString);
                // With a bill date, a record counts if it is enabled and took effect on or before
                // the date, or if it took effect on or before the date and was disabled on or
                // after it.
                supplierCollQFilter.and(new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("enabletime", "<=", date)).or(new QFilter("disabletime", ">=", date).and(new QFilter("enabletime", "<=", date))));
            } catch (ParseException e) {
                log.warn(e);
            }
        } else {
            supplierCollQFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        }

        //核心
        Map<Object, DynamicObject> supplierCollCaches = BusinessDataServiceHelper.loadFromCache("pur_suppliercollinfo", new QFilter[]{supplierCollQFilter});
        Map<Long, Boolean> resultMap = new HashMap<>(64);
        Collection<Long> needCheckSupplierIds = new HashSet<>(supplierIds.size());
        needCheckSupplierIds.addAll(supplierIds);
        // Each supplier found here is marked true and dropped from the ids that still need the
        // bd_supplier check.
        for (Map.Entry<Object, DynamicObject> entry : supplierCollCaches.entrySet()) {
            DynamicObject supplierData = entry.getValue().getDynamicObject("supplier");
            if (supplierData != null) {
                Long supplierId = supplierData.getLong("id");
                resultMap.put(supplierId, Boolean.TRUE);
                needCheckSupplierIds.remove(supplierId);
            }
        }

        //二：需要校验是否开启集中控制
        PurSupplierCollPermHelper supplierCollPermHelper = new PurSupplierCollPermHelper();
        if (!needCheckSupplierIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", needCheckSupplierIds);
            List<Long> ctrlPurOrg = new ArrayList<>(1);
            String mainOrgId = customParamMap.get("mainOrgId");
            // mainOrgId must parse as a long, or Long.parseLong throws NumberFormatException. It
            // widens the query to supplier rows whose masterid is an undecided id and that are
            // available to that organization.
            if (mainOrgId != null) {
                ctrlPurOrg.add(Long.parseLong(mainOrgId));
                //组装供应商Filter
                QFilter supplierQFilter = supplierCollPermHelper.assembleAvailableSupplierQFilter(ctrlPurOrg);
                supplierQFilter.and(new QFilter("masterid", "in", needCheckSupplierIds));
                qFilter.or(supplierQFilter);
            }

            Map<Object, DynamicObject> supplierData = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("bd_supplier"), new QFilter[]{qFilter});
            //遍历每个数据是否协同采购
            for (Map.Entry<Object, DynamicObject> entry : supplierData.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                // A row matched by its own id reports under that id; a row matched through
                // masterid reports under the master id, so several rows can feed one entry.
                Long supplierId = needCheckSupplierIds.contains(entryValue.getLong("id")) ? entryValue.getLong("id") : entryValue.getLong("masterid");
                // True from any row wins, and false is only set when no entry exists. Example: if
                // rows for supplier 7 carry flags false then true, the result is true.
                if (entryValue.getBoolean("issuppcolla")) {
                    resultMap.put(supplierId, Boolean.TRUE);
                } else {
                    resultMap.putIfAbsent(supplierId, Boolean.FALSE);
                }
            }
        }
        // Both branches end with every input id present, and each id without an entry gets false.
        // Example: input {1,2,3}, 1 has a valid record, 2 a flagged row, 3 nothing:
        // {1=true,2=true,3=false}.
        if (resultMap.isEmpty()) {
            supplierIds.forEach(row -> {
                resultMap.put(row, Boolean.FALSE);
            });
        } else {
            //三：没有记录的默认设置为false
            Set<Long> keySet = resultMap.keySet();
            if (keySet.size() < supplierIds.size()) {
                supplierIds.forEach(row -> {
                    if (!keySet.contains(row)) {
                        resultMap.put(row, Boolean.FALSE);
                    }
                });
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PurSupplierAssignHelper#querySupplierEnableColl#resultMap:{}",
                    SerializationUtils.toJsonString(resultMap));
        }
        return resultMap;
    }
}
