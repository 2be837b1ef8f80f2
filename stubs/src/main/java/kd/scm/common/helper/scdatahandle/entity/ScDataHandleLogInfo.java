// Replacement for the supply-chain common library (kd.scm.common): one data-handle log, its fields by name.
package kd.scm.common.helper.scdatahandle.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each setter stores its value in one insertion-ordered map under a fixed key, replacing any
 * earlier value; getValues hands out that same map, not a copy.
 */
public class ScDataHandleLogInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public void setLogType(String logType) {
        values.put("logtype", logType);
    }

    public void setState(String state) {
        values.put("state", state);
    }

    public void setEntityDesc(String entityDesc) {
        values.put("entitydesc", entityDesc);
    }

    public void setOperateDesc(String operateDesc) {
        values.put("operatedesc", operateDesc);
    }

    public void setLogDim(String logDim) {
        values.put("logdim", logDim);
    }

    public void setLogAppId(String logAppId) {
        values.put("logappid", logAppId);
    }

    public void setConfig(String config) {
        values.put("config", config);
    }

    public void setConfigTag(String configTag) {
        values.put("config_tag", configTag);
    }

    public void setParams(String params) {
        values.put("params", params);
    }

    public void setParamsTag(String paramsTag) {
        values.put("params_tag", paramsTag);
    }

    public void setResult(String result) {
        values.put("result", result);
    }

    public void setResultTag(String resultTag) {
        values.put("result_tag", resultTag);
    }

    public void setTraceId(String traceId) {
        values.put("traceid", traceId);
    }

    public void setUserName(String userName) {
        values.put("username", userName);
    }

    public void setCreator(long creator) {
        values.put("creator", creator);
    }
}
