// Replacement for the supply-chain common library (kd.scm.common): which systems the API is configured for, read
// from records of "pbd_apiconfig" in the store (number CQSCM, EAS, XKSCM or REPC; enable), and the connected ERP
// (the app parameter "connecterp" of the purchasing app). Unset: nothing configured, no ERP connected.
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiConfigUtil {
    public static final String CONFIG_ENTITY = "pbd_apiconfig";

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    public static boolean hasRepcConfig() {
        return hasConfig("REPC");
    }

    private static boolean hasConfig(String number) {
        return QueryServiceHelper.exists(CONFIG_ENTITY,
                new QFilter("number", "=", number).and("enable", "=", Boolean.TRUE).toArray());
    }

    public static String getConnectErp() {
        Object connectErp = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
        return connectErp == null ? "" : String.valueOf(connectErp);
    }
}
