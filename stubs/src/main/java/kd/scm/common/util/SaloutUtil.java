// Replacement for the supply-chain common library (kd.scm.common): sales out-stock helpers, called members only.
// Confirm status: an out-stock whose rows are all received (sumreceiptqty covers qty) is confirmed (B), else
// unconfirmed (A).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.ConfirmStatusEnum;

public class SaloutUtil {

    /** Sets the out-stocks' confirm status from their rows' received quantities (not saved). */
    public static void updateCfmStatus(DynamicObject[] saloutstocks) {
        for (DynamicObject bill : saloutstocks) {
            boolean received = true;
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                received &= row.getBigDecimal("sumreceiptqty").compareTo(row.getBigDecimal("qty")) >= 0;
            }
            bill.set("cfmstatus", received ? ConfirmStatusEnum.CONFIRM.getVal() : ConfirmStatusEnum.UNCONFIRM.getVal());
        }
    }
}
