// Replacement for the supply-chain common library (kd.scm.common): the mall version in use, the app parameter
// "oldmalversion" of the mall app (ParamUtil, appid "mal"): set true, the old mall version; unset, the default one.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class MalOrderUtil {

    public static boolean getDefaultMalVersion() {
        return !DynamicObject.toBoolean(ParamUtil.getParamObj("mal", "oldmalversion"));
    }
}
