// Replacement for the supply-chain common library (kd.scm.common): POSTs to JD's open API (old mall version). No
// network here: the request reaches the in-process platform stand-in; the answer is JSON text.
package kd.scm.common.jd.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class JDHttpsUtil {

    /** data: the form parameters, key=value joined by &amp;, url-encoded. */
    public static String httpsJDPost(String url, String data) {
        Map<String, Object> params = new HashMap<>();
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (url.endsWith("/api/invoice/submit")) {
            return JSON.toJSONString(EcPlatformServer.addInvoice(EcPlatformEnum.ECPLATFORM_JD.getVal(), params));
        }
        return JSON.toJSONString(EcPlatformServer.answer(false, "404", "unknown api: " + url, null));
    }
}
