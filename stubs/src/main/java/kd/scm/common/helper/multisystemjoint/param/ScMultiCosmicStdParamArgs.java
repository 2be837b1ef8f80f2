// Replacement for the supply-chain common library (kd.scm.common): a call of a cosmic micro-service
// (cloud, app, service, method and its parameters).
package kd.scm.common.helper.multisystemjoint.param;

import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * Holds each call field as a plain mutable property with no checks; paramType starts as PARAMMAP,
 * and every other field stays null until set.
 */
public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private Map<String, Object> paramMap;
    private MServiceParamType paramType = MServiceParamType.PARAMMAP;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }
}
