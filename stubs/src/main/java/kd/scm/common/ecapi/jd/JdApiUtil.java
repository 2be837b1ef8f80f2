// Replacement for the supply-chain common library (kd.scm.common): JD's payment API: the remittance (pay) code JD
// gives an order, kept by the platform (the in-process stand-in); an unknown order has none.
package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;

import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class JdApiUtil {

    public static String selectRemittanceCode(int payType, int bankType, String jdOrderId, int orderType, int count,
            String remark, int invoiceType, BigDecimal amount) {
        EcPlatformServer.Order order = EcPlatformServer.order(EcPlatformEnum.ECPLATFORM_JD.getVal(), jdOrderId);
        if (order == null) {
            return null;
        }
        if (order.payCode == null) {
            order.payCode = String.valueOf(Math.abs((long) jdOrderId.hashCode()) * 100 + payType);
        }
        return order.payCode;
    }
}
