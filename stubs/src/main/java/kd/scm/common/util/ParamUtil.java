// Replacement for the supply-chain common library (kd.scm.common): app and bill parameters, read from records of
// the entity "scm_param" in the store (appid, entity, key, value) the way a user configures them. Unset: null.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {
    public static final String PARAM_ENTITY = "scm_param";

    public static Object getParamObj(String appId, String key) {
        return value(new QFilter("appid", "=", appId).and("key", "=", key));
    }

    public static String getParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        return value == null ? null : String.valueOf(value);
    }

    public static Object getBillParam(String entityKey, String key) {
        return value(new QFilter("entity", "=", entityKey).and("key", "=", key));
    }

    private static Object value(QFilter filter) {
        DynamicObject param = QueryServiceHelper.queryOne(PARAM_ENTITY, "value", filter.toArray());
        return param == null ? null : param.get("value");
    }
}
