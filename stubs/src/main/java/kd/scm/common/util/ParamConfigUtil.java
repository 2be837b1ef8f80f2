// Replacement for the supply-chain common library (kd.scm.common): switches of the parameter configuration,
// records of "pbd_paramconfig" in the store (number, value). Unset: false.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamConfigUtil {

    public static boolean getCacheBooleanParamConfig(String number) {
        DynamicObject config = QueryServiceHelper.queryOne("pbd_paramconfig", "value",
                new QFilter("number", "=", number).toArray());
        return config != null && config.getBoolean("value");
    }
}
