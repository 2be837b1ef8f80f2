/*
 * Static entry point for enabling purchase collaboration. It defines the shared parameter key
 * names used in job parameters and custom parameter maps, and it creates a worker thread pool when
 * the class loads. Calls are delegated to PurSupplierCollInitializeHelper for locks, the button
 * cache flag and initialize-task dispatch, and to PurSupplierAssignHelper for inserting and
 * updating collaboration registrations. PurSupplierCollPermHelper supplies organization and
 * supplier filters, and PurSupplierCollInactiveHelper handles close checks. Insert paths tag the
 * caller's custom map with a PROCESSSOURCE value, "process" or "external", and initialize dispatch
 * uses "initialize". Two pur_order bill parameters are read with numeric fallbacks.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scm.common.helper.scdatahandle.ScDataHandleLogHelper;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 供应商协同注册启用辅助类
 *
 */
public final class PurSupplierCollInitiateHelper {
    private static final Log log = LogFactory.getLog(PurSupplierCollInitiateHelper.class);

    /**
     * bos 获取到线程池
     */
    public static ThreadPool INIT_WORKER_THREAD_POOL = null;

    /**
     * 供应商ID字符串
     */
    public static String SUPPLIERIDS;

    /**
     * 采购订单ID集合
     */
    public static String ORDERBILLIDS;

    /**
     * 采购订单变更单ID集合
     */
    public static String ORDERCHANGEBILLIDS;

    /**
     * 送货单IDS
     */
    public static String ACCEPTBILLIDS;

    /**
     * Parameter key name, assigned in the static block like the other keys.
     */
    public static String RECEIPTBILLIDS;

    /**
     * Parameter key name, assigned in the static block like the other keys.
     */
    public static String INBILLBILLIDS;

    /**
     * 执行单据集合
     */
    public static String EXECUTEBILLSTRING;
    /**
     * 每一批次大小
     */
    public static String BATCHSIZE;

    /**
     * 供应商执行入口
     */
    public static String EXECUTECHANNEL;
    /**
     * 供应商执行来源
     */
    public static String PROCESSSOURCE;
    /**
     * 初始化批量启用供应商协同
     */
    public static String BATCH_INITIALIZE_SUPPLIER_CONTROL;

    static {
        // The field initializer setting the pool to null runs before this block, so the null check
        // in getThreadPool passes and the pool is created once when the class loads. The key
        // constants are assigned after it.
        getThreadPool();
        SUPPLIERIDS = "supplierIds";
        ORDERBILLIDS = "orderBillIds";
        ORDERCHANGEBILLIDS = "orderChangeBillIds";
        ACCEPTBILLIDS = "acceptBillIds";
        RECEIPTBILLIDS = "receiptBillIds";
        INBILLBILLIDS = "inBillBillIds";
        EXECUTEBILLSTRING = "executebillstring";
        BATCHSIZE = "batchsize";
        EXECUTECHANNEL = "executechannel";
        PROCESSSOURCE = "processsource";
        BATCH_INITIALIZE_SUPPLIER_CONTROL = "batchinitializesuppliercontrol";
    }

    private static void getThreadPool() {
        if (INIT_WORKER_THREAD_POOL == null) {
            // The pool name and the numeric arguments 1 and 32 are fixed here. Because the null
            // check guards creation, later calls keep the existing pool.
            INIT_WORKER_THREAD_POOL =
                    ThreadPools.newCachedThreadPool("SCM_PUR_INITIALIZE_WORKER", 1, 32);
        }
    }

    /**
     * 分发执行单据任务
     *
     * @param executeBillMap 执行单据映射
     * @param customParamMap 自定义参数
     * @return 任务名称
     */
    public static String dispatchExecuteBillTask(final Map<String, Collection<String>> executeBillMap,
                                                 final Map<String, String> customParamMap) {
        Map<String, Object> paramMap = new HashMap<>(16);
        // The bill map is serialized to JSON under EXECUTEBILLSTRING before putAll runs. A custom
        // entry with that same key would therefore overwrite the serialized bills.
        paramMap.put(PurSupplierCollInitiateHelper.EXECUTEBILLSTRING,
                SerializationUtils.toJsonString(executeBillMap));
        paramMap.putAll(customParamMap);
        JobFormInfo jobFormInfo = buildJobFormInfo(paramMap);
        return ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }

    /**
     * 创建jobFormInfo
     *
     * @param paramMap 任务入参
     * @return 任务对象
     */
    private static JobFormInfo buildJobFormInfo(final Map<String, Object> paramMap) {
        JobInfo jobInfo = new JobInfo();
        // This differs from PurSupplierCollInitializeHelper.dispatchTask in three ways: the job
        // name resource, the task class PurBillJointInitiateTask, and a click class naming
        // PurSupplierCollInitiatePlugin.
        jobInfo.setName(ResManager.loadKDString("启用采购协同单据同步任务", "PurSupplierCollInitiateHelper_3", "scm-pur-business", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("pur");
        jobInfo.setTaskClassname("kd.scm.pur.business.task.PurBillJointInitiateTask");
        jobInfo.setParams(paramMap);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        jobFormInfo.setClickClassName("kd.scm.pur.formplugin.suppliercollenable.PurSupplierCollInitiatePlugin");
        return jobFormInfo;
    }

    /**
     * 启用时新增采购协同注册供应商
     *
     * @param supplierIds    入参协同的供应商ID集合
     * @param customParamMap 自定义参数集合
     * @return 供应商ID结果集
     */
    public static Map<Long, Boolean> insertSupplierColl(final Collection<Long> supplierIds,
                                                        final Map<String, String> customParamMap) {
        // A null or empty id collection throws a KDException before anything is logged or changed.
        if (supplierIds == null || supplierIds.isEmpty()) {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。",
                            "PurSupplierCollInitiateHelper_1",
                            "scm-pur-business",
                            new Object[0])), new Object[0]);
        }
        if (log.isInfoEnabled()) {
            log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierIds),
                    SerializationUtils.toJsonString(customParamMap));
        }
        Map<Long, Boolean> resultMap = new HashMap<>(64);
        PurSupplierAssignHelper supplierAssignHelper = new PurSupplierAssignHelper();
        // This mutates the caller's map, so the map must be mutable, and the caller sees
        // PROCESSSOURCE set to "process" afterwards. PurSupplierAssignHelper receives the tagged
        // map.
        customParamMap.put(PROCESSSOURCE, "process");
        resultMap.putAll(supplierAssignHelper.insertSupplierColl(supplierIds, customParamMap));
        return resultMap;
    }

    /**
     * 外部模块触发将供应商注册到采购协同注册供应商表中
     *
     * @param supplierIds    协同的供应商id
     * @param customParamMap 自定义参数集合
     * @return 映射的id值和是否成功的返回值
     */
    public static Map<Long, Boolean> insertExternalSupplierColl(final Collection<Long> supplierIds, final Map<String, String> customParamMap) {
        // Same empty-id guard and message as insertSupplierColl.
        if (supplierIds == null || supplierIds.isEmpty()) {
            throw new KDException(new ErrorCode("", ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。",
                    "PurSupplierCollInitiateHelper_1", "scm-pur-business", new Object[0])), new Object[0]);
        }
        if (log.isInfoEnabled()) {
            log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierIds),
                    SerializationUtils.toJsonString(customParamMap));
        }
        // Tags the caller's map with "external" instead of "process". The insert then runs through
        // the same PurSupplierAssignHelper call.
        customParamMap.put(PROCESSSOURCE, "external");
        Map<Long, Boolean> resultMap = new HashMap<>(64);
        PurSupplierAssignHelper supplierAssignHelper = new PurSupplierAssignHelper();
        resultMap.putAll(supplierAssignHelper.insertSupplierColl(supplierIds, customParamMap));
        return resultMap;
    }

    /**
     * 启用时进行初始化分发任务
     *
     * @return 分发的任务名称
     */
    public static String dispatchInitializeSupplierCollTask() {
        // Only PROCESSSOURCE = "initialize" is sent, serialized as JSON under the "customParamMap"
        // job parameter. The job is dispatched to PurSupplierCollInitializeTask.
        Map<String, Object> paramMap = new HashMap<>(12);
        // 根据自定义入参
        Map<String, String> customParamMap = new HashMap<>(16);
        customParamMap.put(PROCESSSOURCE, "initialize");
        paramMap.put("customParamMap", SerializationUtils.toJsonString(customParamMap));
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        return collInitializeHelper.dispatchTask(paramMap);
    }

    /**
     * 分发变更采购协同注册供应商
     *
     * @param supplierUpdateInfoMap 供应商更新信息映射
     * @param customParamMap        自定义参数
     * @return 任务名称
     */
    public static String dispatchUpdateSupplierCollTask(final Map<Long, Boolean> supplierUpdateInfoMap,
                                                        final Map<String, String> customParamMap) {
        Map<String, Object> paramMap = new HashMap<>(12);
        // Both maps travel as JSON strings under "supplierUpdateInfoMap" and "customParamMap".
        // They go to the same task class as the initialize dispatch.
        paramMap.put("supplierUpdateInfoMap", SerializationUtils.toJsonString(supplierUpdateInfoMap));
        paramMap.put("customParamMap", SerializationUtils.toJsonString(customParamMap));
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        return collInitializeHelper.dispatchTask(paramMap);
    }

    /**
     * 进行供应商协同更新
     *
     * @param supplierUpdateInfoMap 供应商更新信息映射
     * @param customParamMap        自定义参数映射
     * @return 更新明细
     */
    public static Map<Long, Boolean> updateSupplierColl(final Map<Long, Boolean> supplierUpdateInfoMap,
                                                        final Map<String, String> customParamMap) {
        // The guard reuses the supplierIds message resource even though it checks the update map.
        if (supplierUpdateInfoMap == null || supplierUpdateInfoMap.isEmpty()) {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierIds不允许为空，请检查入参。",
                            "PurSupplierCollInitiateHelper_1",
                            "scm-pur-business",
                            new Object[0])), new Object[0]);
        }
        if (log.isInfoEnabled()) {
            log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierUpdateInfoMap),
                    SerializationUtils.toJsonString(customParamMap));
        }
        Map<Long, Boolean> resultMap = new HashMap<>(64);
        PurSupplierCollInitializeHelper supplierCollInitializeHelper = new PurSupplierCollInitializeHelper();
        try {
            PurSupplierAssignHelper purSupplierAssignHelper = new PurSupplierAssignHelper();
            resultMap.putAll(purSupplierAssignHelper.updateSupplierColl(supplierUpdateInfoMap, customParamMap));
        } finally {
            // The finally block releases the mutex lock for every supplier key in the map, even
            // when the update throws, so a failed update does not leave those suppliers locked.
            supplierCollInitializeHelper.clearSupplierLock(supplierUpdateInfoMap.keySet());
        }
        return resultMap;
    }

    /**
     * 组装可用的供应商过滤条件
     *
     * @return 可用的供应商 Filter
     */
    public static QFilter assembleAvailableSupplierQFilter() {
        PurSupplierCollPermHelper supplierCollPermHelper = new PurSupplierCollPermHelper();
        // The filter is built in three steps: available organization units, then the controlling
        // organizations derived from them, then the supplier filter for those organizations.
        List<Long> ctrlPurOrg = new ArrayList<>(supplierCollPermHelper.assembleAvailableOrgUnits());
        List<Long> availableCtrlOrgs = new ArrayList<>(supplierCollPermHelper.assembleAvailableCtrl(ctrlPurOrg));
        return supplierCollPermHelper.assembleAvailableSupplierQFilter(availableCtrlOrgs);
    }

    /**
     * 组装可用的采购组织
     *
     * @return 可用的采购组织
     */
    public static Collection<Long> assembleAvailablePurOrgUnits() {
        PurSupplierCollPermHelper supplierCollPermHelper = new PurSupplierCollPermHelper();
        // Delegates to PurSupplierCollPermHelper; no result is cached here.
        return supplierCollPermHelper.assembleAvailablePurOrgUnits();
    }

    /**
     * 获取到未上锁的供应商ID集合
     *
     * @param supplierIds 需要上锁的供应商列表
     * @return 未上锁的供应商列表
     */
    public static Collection<Long> getUnLockSupplierIds(final Collection<Long> supplierIds) {
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        // A fresh helper is created per call. The instance helper keeps no per-call state, so this
        // behaves like a static call.
        return collInitializeHelper.getUnLockSupplierIds(supplierIds);
    }

    /**
     * 清理供应商上锁
     *
     * @param supplierIds 需要解锁的供应商ID列表
     */
    public static void clearSupplierLock(Collection<Long> supplierIds) {
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        // Releases locks built from the same lock-info shape as getUnLockSupplierIds, so ids
        // acquired there can be released here.
        collInitializeHelper.clearSupplierLock(supplierIds);
    }

    /**
     * 初始化,启用同步日志信息
     *
     * @param traceId      追踪编号
     * @param configString 配置信息
     * @param paramString  运行参数
     * @param resultString 结果执行内容
     */
    public static void storeInitiateSyncLog(final String traceId,
                                            final String configString,
                                            final String paramString,
                                            final String resultString) {
        ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
        // The record is always logged as a success. The config, parameter and result strings are
        // each stored twice, as value and as tag, and user name and creator come from the current
        // request context.
        scDataHandleLogInfo.setLogType("successlog");
        scDataHandleLogInfo.setState("success");
        scDataHandleLogInfo.setEntityDesc(ResManager.loadKDString("启用采购协同同步日志(pur_suppliercoll)",
                "PurSupplierCollInitiateHelper_2", "scm-pur-business", new Object[0]));
        scDataHandleLogInfo.setOperateDesc("storeInitiateLog");
        scDataHandleLogInfo.setLogDim("supplierprocess");
        scDataHandleLogInfo.setLogAppId("pur");
        scDataHandleLogInfo.setConfig(configString);
        scDataHandleLogInfo.setConfigTag(configString);
        scDataHandleLogInfo.setParams(paramString);
        scDataHandleLogInfo.setParamsTag(paramString);
        scDataHandleLogInfo.setResult(resultString);
        scDataHandleLogInfo.setResultTag(resultString);
        scDataHandleLogInfo.setTraceId(traceId);
        scDataHandleLogInfo.setUserName(RequestContext.get().getUserName());
        scDataHandleLogInfo.setCreator(RequestContext.get().getCurrUserId());
        ScDataHandleLogHelper.fireInfoScDataLog(scDataHandleLogInfo);
    }

    /**
     * 查询供应商是否存在可关闭的协同链
     *
     * @param supplierIds 供应商id列表
     * @return 可关闭协同链的描述
     */
    public static Map<Long, String> querySuppplierTryColseInfo(final Collection<Long> supplierIds) {
        // supplierIds must not be null, because its size presizes the map before delegating.
        Map<Long, String> verifySupplierCOllMap = new HashMap<>(supplierIds.size());
        PurSupplierCollInactiveHelper supplierCollInactiveHelper = new PurSupplierCollInactiveHelper();
        verifySupplierCOllMap.putAll(supplierCollInactiveHelper.querySupplierTryCloseInfo(supplierIds));
        return verifySupplierCOllMap;
    }

    public static Integer getMaxReturnData() {
        // Default 100000 is used when the pur_order parameter is neither Integer nor String,
        // including null. An Integer is taken directly and a String is parsed. Any
        // RuntimeException, such as NumberFormatException for "abc", falls back to 100000 and
        // records a warning.
        Integer defaultMaxReturnData = Integer.valueOf("100000");
        Integer maxReturnData = defaultMaxReturnData;
        try {
            Object billParam = ParamUtil.getBillParam("pur_order", "maxreturndata");
            if (billParam instanceof Integer) {
                maxReturnData = (Integer) billParam;
            } else if (billParam instanceof String) {
                maxReturnData = Integer.parseInt(billParam.toString());
            }
        } catch (RuntimeException runtimeException) {
            maxReturnData = defaultMaxReturnData;
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }
        return maxReturnData;
    }

    public static Integer getOpBatchCount() {
        // Same lookup pattern with default 100. For example, a String "250" gives 250, and an
        // unparsable value gives 100 plus a saved warning.
        Integer defaultOpBatchCount = Integer.valueOf("100");
        Integer opBatchCount = defaultOpBatchCount;
        try {
            Object billParam = ParamUtil.getBillParam("pur_order", "opbatchcount");
            if (billParam instanceof Integer) {
                opBatchCount = (Integer) billParam;
            } else if (billParam instanceof String) {
                opBatchCount = Integer.parseInt(billParam.toString());
            }
        } catch (RuntimeException runtimeException) {
            opBatchCount = defaultOpBatchCount;
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }
        return opBatchCount;
    }

    /**
     * 初始化供应商协同启用按钮控制
     *
     * @return 可供初始化控制启用
     */
    public static boolean verifyInitializeButtonControl() {
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        // Returns true only for the first caller after the cache flag is cleared, because the
        // check also sets the flag.
        return collInitializeHelper.verifyInitializeButtonControl();
    }

    /**
     * 验证是否需要初始化数据
     *
     * @return 是否需要初始化
     */
    public static boolean verifyNeedInitialize() {
        PurSupplierCollInitializeHelper collInitializeHelper = new PurSupplierCollInitializeHelper();
        // True only when no collaboration record exists yet and some supplier is flagged for
        // collaboration.
        return collInitializeHelper.verifyNeedInitialize();
    }

    /**
     * 获取到必要的条件
     *
     * @return 必要QFilter
     */
    public static QFilter getSupplierInactiveCollMustQFilter() {
        PurSupplierCollInactiveHelper supplierCollInactiveHelper = new PurSupplierCollInactiveHelper();
        // Delegates to PurSupplierCollInactiveHelper for the required filter used in inactivation
        // queries.
        return supplierCollInactiveHelper.getMustInactiveQFilter();
    }
}
