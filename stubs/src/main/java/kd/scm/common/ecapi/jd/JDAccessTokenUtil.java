// Replacement for the supply-chain common library (kd.scm.common): JD access tokens, handed out by the platform
// (the in-process stand-in) per settlement org or per tenant.
package kd.scm.common.ecapi.jd;

import kd.scm.common.ecapi.EcPlatformServer;

public class JDAccessTokenUtil {

    public static String getValidToken(String orgId) {
        return orgId == null || orgId.isEmpty() ? "" : EcPlatformServer.token("org:" + orgId);
    }

    public static String getAccessTokenByKD(String tenantId) {
        return EcPlatformServer.token("tenant:" + tenantId);
    }
}
