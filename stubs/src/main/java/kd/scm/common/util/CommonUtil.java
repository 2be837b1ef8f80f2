// Replacement for the supply-chain common library (kd.scm.common): called members only. Unit conversion reads the
// records of "bd_measureunitconv" in the store (material, srcunit, desunit, numerator, denominator:
// qty in desunit = qty in srcunit x numerator / denominator), either way round; the same unit converts 1:1,
// units without a record give ZERO (not convertible). The result takes the target unit's "precision" when set.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {

    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcQty == null || srcQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if (srcUnit == null || desUnit == null
                || String.valueOf(srcUnit.getPkValue()).equals(String.valueOf(desUnit.getPkValue()))) {
            return srcQty;
        }
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject conv = conv(material, srcUnit, desUnit);
        if (conv != null) {
            result = srcQty.multiply(conv.getBigDecimal("numerator"))
                    .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        } else if ((conv = conv(material, desUnit, srcUnit)) != null) {
            result = srcQty.multiply(conv.getBigDecimal("denominator"))
                    .divide(conv.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
        }
        return desUnit.containsProperty("precision")
                ? result.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP) : result.stripTrailingZeros();
    }

    private static DynamicObject conv(DynamicObject material, DynamicObject srcUnit, DynamicObject desUnit) {
        QFilter filter = new QFilter("srcunit", "=", srcUnit.getPkValue()).and("desunit", "=", desUnit.getPkValue());
        if (material != null) {
            filter.and("material", "=", material.getPkValue());
        }
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", filter.toArray());
    }

    /** A value as a BigDecimal; blank or null is ZERO. */
    public static BigDecimal getBigDecimalPro(Object value) {
        return DynamicObject.toBigDecimal(value);
    }
}
