// Replacement for the supply-chain common library (kd.scm.common): line types (bd_linetype). A row's line type is
// controlled by amount when its record's "controlcriterion" is "amount" (read from the object on the row, else from
// the stored bd_linetype record of its id).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LineTypeUtil {

    public static boolean isAmountLineTypeControlCriterion(DynamicObject row) {
        DynamicObject lineType = row.getDynamicObject("linetype");
        if (lineType != null && !lineType.containsProperty("controlcriterion")) {
            lineType = BusinessDataServiceHelper.loadSingle(lineType.getPkValue(), "bd_linetype");
        }
        return lineType != null && "amount".equals(lineType.getString("controlcriterion"));
    }
}
