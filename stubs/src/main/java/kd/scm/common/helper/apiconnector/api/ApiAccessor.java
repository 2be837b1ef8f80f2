// Replacement for the supply-chain common library (kd.scm.common): calls a platform API by its number; the JD APIs
// are answered by the in-process platform stand-in (EcPlatformServer).
package kd.scm.common.helper.apiconnector.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class ApiAccessor {

    public static Object invoke(String apiNumber, Map<String, Object> params) {
        switch (apiNumber) {
            case "SRM_JD_INVOICE_queryInvoiceItem":
                return EcPlatformServer.queryInvoiceItem(params);
            case "SRM_JD_ORDER_batchConfirmReceived":
                List<Map<String, Object>> confirms = new ArrayList<>();
                for (String orderId : String.valueOf(params.get("orderIds")).split(",")) {
                    Map<String, Object> answer = EcPlatformServer.confirmReceived(EcPlatformEnum.ECPLATFORM_JD.getVal(), orderId);
                    boolean ok = Boolean.TRUE.equals(answer.get("success"));
                    confirms.add(Map.of("childOrderId", orderId, "confirmState", ok ? "1" : "2",
                            "errorMsg", String.valueOf(answer.get("resultMessage"))));
                }
                return EcPlatformServer.answer(true, "0000", "", confirms);
            default:
                throw new IllegalArgumentException("unknown api: " + apiNumber);
        }
    }
}
