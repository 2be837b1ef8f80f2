// Replacement for the supply-chain common library (kd.scm.sccore): the quantities of sales out-stock rows that are
// still to be received, computed from the out-stock bills.
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SalOutStockAvailableBasicQtyHelper {

    /** out-stock row id -> {qty, basicqty} not yet received. */
    public static Map<String, Map<String, BigDecimal>> assmibleSalOutStockAvailableBasicQty(
            List<DynamicObject> salOutStocks, Map<String, String> customParamMap) {
        Map<String, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject bill : salOutStocks) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                Map<String, BigDecimal> rowMap = new HashMap<>(2);
                rowMap.put("qty", row.getBigDecimal("qty").subtract(row.getBigDecimal("sumreceiptqty")).max(BigDecimal.ZERO));
                rowMap.put("basicqty", row.getBigDecimal("basicqty").subtract(row.getBigDecimal("sumreceiptbaseqty")).max(BigDecimal.ZERO));
                result.put(row.getString("id"), rowMap);
            }
        }
        return result;
    }
}
