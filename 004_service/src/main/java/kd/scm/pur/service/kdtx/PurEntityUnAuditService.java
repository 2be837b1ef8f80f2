/*
 * Unaudits and then deletes bills of an entity type named by the caller, using the ids in the
 * request. doExecute checks the parameter and reads entityName and ids. It converts the ids to
 * Long values and runs unaudit followed by delete with relaxed checks. A delete failure is
 * reported in the response rather than thrown.
 */
package kd.scm.pur.service.kdtx;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 协同单据反审核与删除接口
 */
public class PurEntityUnAuditService extends BaseECService {

    private static Log log = LogFactory.getLog(PurEntityUnAuditService.class);

    @Override
    protected DtxResponse doExecute(Object o, Object o1) throws Exception {
        log.info("pur微服务接口被调用：PurEntityUnAuditService(协同单据反审核与删除) begin：");
        CommonDtxResponse result = new CommonDtxResponse();
        if (!(o instanceof CommonParam)) {
            // A parameter that is not a CommonParam, or an empty map, returns an error response
            // instead of throwing.
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常", "PurEntityUnAuditService_3", "scm-pur-mservice", new Object[0]));
        }
        Map<String, Object> map = ((CommonParam) o).getAll();
        log.info("接口参数:" + map);
        if (map == null || map.size() < 1) {
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常为空", "PurEntityUnAuditService_4", "scm-pur-mservice", new Object[0]));
        }
        // success is set to true up front, and only getErrorInfo turns it false. So the outcome of
        // unaudit alone never changes the reported status.
        result.put("success", Boolean.TRUE);
        CommonParam param = (CommonParam) o;
        String entityName = (String) param.get("entityName");
        Object idKeyObject = param.get("ids");
        // A missing ids value throws instead of returning an error response.
        if (idKeyObject == null) {
            throw new KDBizException(ResManager.loadKDString("传入接口参数没有ids数据", "PurEntityUnAuditService_5", "scm-srm-mservice", new Object[0]));
        }
        List<Long> billIds = new ArrayList<>(16);
        // Each List element's trimmed text is parsed as a Long, and null or blank items are
        // skipped: [" 12 ", "", 7] gives [12, 7]. An ids value of any other type leaves billIds
        // empty.
        if ((idKeyObject instanceof List) || (idKeyObject instanceof ArrayList)) {
            List businesskeys = (List<Object>) idKeyObject;
            if (businesskeys != null && !businesskeys.isEmpty()) {
                for (Object idkey : businesskeys) {
                    if (idkey != null && StringUtils.isNotEmpty(idkey.toString().trim())) {
                        billIds.add(Long.parseLong(idkey.toString().trim()));
                    }
                }
            }
        } else if (idKeyObject instanceof JSONArray) {
            JSONArray businesskeys = (JSONArray) idKeyObject;
            if (businesskeys != null && !businesskeys.isEmpty()) {
                for (int i = 0; i < businesskeys.size(); i++) {
                    billIds.add(businesskeys.getLong(i));
                }
            }
        }
        // 不做严格校验且跳过权限校验
        OperateOption option = OperateOption.create();
        // The same option object is passed to both the unaudit and the delete operations.
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, billIds.toArray(), option);
        // Delete runs whenever unaudit returns a result, whether or not that result reports
        // success.
        if (null != unAuditResult) {

            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityName, billIds.toArray(), option);
            if (!deleteResult.isSuccess()) {
                String message = ResManager.loadKDString("反审核删除失败：", "PurEntityUnAuditService_2", "scm-pur-mservice", new Object[0]);
                // The delete result's error and validation details are appended to the message,
                // and success becomes false. The method still returns normally.
                getErrorInfo(result, message + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }

        return result;
    }

    /**
     * Logs the message, marks the result as failed and returns the same object.
     */
    private CommonDtxResponse getErrorInfo(CommonDtxResponse result, String message) {
        log.info(message);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
