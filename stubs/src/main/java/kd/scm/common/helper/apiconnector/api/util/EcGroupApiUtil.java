// Replacement for the supply-chain common library (kd.scm.common): the mall platforms' APIs, each parameter map
// keyed by platform, each answer keyed by platform; answered by the in-process platform stand-in (EcPlatformServer).
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ecapi.EcPlatformServer;

public class EcGroupApiUtil {

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> addInvoice(Map<String, Object> paramMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        paramMap.forEach((platform, params) ->
                result.put(platform, EcPlatformServer.addInvoice(platform, (Map<String, Object>) params)));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> queryInvoice(Map<String, Object> paramMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        paramMap.forEach((platform, params) ->
                result.put(platform, EcPlatformServer.queryInvoice(platform, (Map<String, Object>) params)));
        return result;
    }

    /** Confirms the receipt of the order "orderId"; the answer's values as text. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> confirmOrderReceive(Map<String, Object> paramMap) {
        Map<String, Map<String, String>> result = new HashMap<>();
        paramMap.forEach((platform, params) -> {
            Map<String, String> answer = new HashMap<>();
            EcPlatformServer.confirmReceived(platform, String.valueOf(((Map<String, Object>) params).get("orderId")))
                    .forEach((k, v) -> answer.put(k, v == null ? null : String.valueOf(v)));
            result.put(platform, answer);
        });
        return result;
    }

    /** The order as the platform holds it (orderId, parentId, state); an unknown order gives no data. */
    public static Map<String, Object> getEcOrderDetail(String orderId, String platform) {
        Map<String, Object> result = new HashMap<>();
        EcPlatformServer.Order order = EcPlatformServer.order(platform, orderId);
        if (order != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("orderId", order.id);
            data.put("parentId", order.parentId);
            data.put("state", order.state);
            result.put(platform, data);
        }
        return result;
    }
}
