/*
 * Supports batch initialization of supplier collaboration. It decides whether initialization is
 * needed and locks or unlocks suppliers through the data mutex. It dispatches the realtime
 * initialize job and keeps an "initialize" flag in an application cache that gates the enable
 * button. Acquiring and releasing build their lock requests with the same getMutexLockInfo map, so
 * a release matches the lock taken for the same supplier id. The cache region name comes from
 * PurSupplierCollInitiateHelper.BATCH_INITIALIZE_SUPPLIER_CONTROL.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 采购协同注册供应商批量初始化辅助类
 *
 */
final class PurSupplierCollInitializeHelper {
    private static final Log log = LogFactory.getLog(PurSupplierCollInitializeHelper.class);

    /**
     * A cache handle is fetched on each call; verifyInitializeButtonControl and
     * removeInitializeButtonControl share the one region through it.
     */
    private IAppCache getAppCache() {
        return AppCache.get(PurSupplierCollInitiateHelper.BATCH_INITIALIZE_SUPPLIER_CONTROL);
    }

    public Boolean verifyNeedInitialize() {
        boolean supplierCollExist = QueryServiceHelper.exists("pur_suppliercollinfo", new QFilter[]{QFilter.of("1==1")});
        boolean supplierExist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{new QFilter("issuppcolla", "=", "1")});

        // True only when pur_suppliercollinfo has no rows at all and at least one bd_supplier has
        // issuppcolla = "1"; for example, an empty collaboration table with three flagged
        // suppliers gives true, while any collaboration row gives false.
        return !supplierCollExist & supplierExist;
    }

    /**
     * 获取到未上锁的供应商ID集合
     *
     * @param supplierIds 需要上锁的供应商列表
     * @return 未上锁的供应商列表
     */
    public Collection<Long> getUnLockSupplierIds(Collection<Long> supplierIds) {
        // Locks acquired here stay held after return until clearSupplierLock releases them.
        Collection<Long> unLockSupplierIds = new ArrayList<>(supplierIds.size());
        List<Map<String, Object>> lockInfoList = new ArrayList<>(1);
        for (Long supplierId : supplierIds) {
            lockInfoList.add(getMutexLockInfo(supplierId));
        }
        DataMutex dataMutex = DataMutex.create();
        // Result keys are the dataObjId strings from getMutexLockInfo, which is why they parse
        // back to Long; for ids 1, 2, 3 with 2 held elsewhere, {1:true, 2:false, 3:true} yields 1
        // and 3. A null or empty result yields an empty collection.
        Map<String, Boolean> batchRequireMap = dataMutex.batchrequire(lockInfoList);
        if (batchRequireMap != null && !batchRequireMap.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : batchRequireMap.entrySet()) {
                if (entry.getValue()) {
                    unLockSupplierIds.add(Long.parseLong(entry.getKey()));
                }
            }
        }
        return unLockSupplierIds;
    }

    /**
     * 清理供应商上锁
     *
     * @param supplierIds 需要解锁的供应商ID列表
     */
    public void clearSupplierLock(Collection<Long> supplierIds) {
        DataMutex dataMutex = DataMutex.create();
        List<Map<String, Object>> lockInfoList = new ArrayList<>(supplierIds.size());
        for (Long supplierId : supplierIds) {
            lockInfoList.add(getMutexLockInfo(supplierId));
        }
        // Every id passed in is released, built from the same five lock fields used when
        // acquiring.
        dataMutex.batchRelease(lockInfoList);
    }

    /**
     * 获取到相关上锁信息
     *
     * @return 上锁信息
     */
    public Map<String, Object> getMutexLockInfo(Long supplierId) {
        Map<String, Object> lockInfo = new HashMap<>(4);
        // The id is stored as a string, and getUnLockSupplierIds relies on that form to parse it
        // back with Long.parseLong.
        lockInfo.put("dataObjId", supplierId.toString());
        lockInfo.put("entityKey", "bd_supplier");
        lockInfo.put("operationKey", "modify");
        lockInfo.put("isStrict", Boolean.TRUE);
        lockInfo.put("groupId", "default_netctrl");
        return lockInfo;
    }

    /**
     * 分发创建采购协同注册供应商
     *
     * @param customParamMap 主要用于入参赋值
     * @return 任务名称
     */
    public String dispatchTask(Map<String, Object> customParamMap) {
        JobInfo jobInfo = new JobInfo();

        // The job runs in realtime as the current user and language, and the caller's map is
        // passed unchanged as the job parameters to PurSupplierCollInitializeTask.
        jobInfo.setName(ResManager.loadKDString("启用采购协同数据同步任务", "PurSupplierCollInitializeHelper_0", "scm-pur-business", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("pur");
        jobInfo.setTaskClassname("kd.scm.pur.business.task.PurSupplierCollInitializeTask");
        jobInfo.setParams(customParamMap);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        jobFormInfo.setClickClassName("");
        // Returns whatever ScheduleServiceHelper.dispatch returns for the built job.
        return ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    /**
     * 初始化供应商协同启用按钮控制
     *
     * @return 控制时候进行初始化
     */
    public boolean verifyInitializeButtonControl() {
        // Returns true only when no value, or an empty one, is stored. Both branches store "true",
        // so a second call returns false until removeInitializeButtonControl clears the key.
        String initializeState = getAppCache().get("initialize", String.class);
        boolean initializeFlag = Boolean.FALSE;
        if (initializeState == null || initializeState.isEmpty()) {
            initializeFlag = Boolean.TRUE;
            getAppCache().put("initialize", String.valueOf(Boolean.TRUE));
        } else {
            getAppCache().put("initialize", String.valueOf(Boolean.TRUE));
        }
        return initializeFlag;
    }

    /**
     * 移除初始化按钮控制
     */
    public void removeInitializeButtonControl() {
        // Clearing the key lets the next verifyInitializeButtonControl call return true again.
        getAppCache().remove("initialize");
    }

    private List<Long> getCurrIds(List<Long> pkIds, int batchSize, int seq) {
        List<Long> ids = new ArrayList<>();
        // Returns the slice from seq*batchSize up to, but not including, seq*batchSize+batchSize,
        // clipped at the list end; with 250 ids and batchSize 100, seq 2 gives indices 200–249 (50
        // ids) and seq 3 gives an empty list.
        int begin = seq * batchSize;
        int end = begin + batchSize;
        for (int i = begin; i < end && i < pkIds.size(); i++) {
            ids.add(pkIds.get(i));
        }
        return ids;
    }
}
