// Replacement for the supply-chain common library (kd.scm.sccore): the quantities of purchase order rows that are
// still available to push (out-stock, receipt, in-stock), computed from the order rows in the store.
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderAvailableStockQtyHelper {

    /** The order row properties that the available quantities are computed from. */
    public static Collection<String> assmibleMustProperties() {
        return new HashSet<>(Arrays.asList("material", "unit", "basicunit", "basicqty", "poentryid",
                "relateoutstockbaseqty", "sumreceiptbaseqty", "suminstockbaseqty"));
    }

    /** The basic quantity of the order row that bills of the target entity write back. */
    public static String getTargetWriteBasicQtyProperty(String targetEntity) {
        if (targetEntity == null) {
            return "";
        }
        switch (targetEntity) {
            case "pur_saloutstock":
            case "scp_saloutstock":
                return "relateoutstockbaseqty";
            case "pur_receipt":
            case "scp_receipt":
                return "sumreceiptbaseqty";
            case "pur_instock":
            case "scp_instock":
                return "suminstockbaseqty";
            default:
                return "";
        }
    }

    /** Order rows (one a row, the row's id as orderentryid) of the filter. */
    public static List<DynamicObject> queryOrderData(QFilter filter, String entityFields, String orderBy,
            Map<String, String> customParamMap) {
        return QueryServiceHelper.query("pur_order", entityFields + ",materialentry.id orderentryid",
                filter.toArray(), orderBy);
    }

    /** orderentryid -> basic quantity not yet written back by the target (customParamMap "valueproperty"). */
    public static Map<Long, BigDecimal> assembleOrderAvailableBasicCustomQty(List<DynamicObject> orderData,
            Map<String, String> customParamMap) {
        String valueProperty = customParamMap.getOrDefault("valueproperty", "");
        Map<Long, BigDecimal> result = new HashMap<>(orderData.size());
        for (DynamicObject row : orderData) {
            BigDecimal written = valueProperty.isEmpty() ? BigDecimal.ZERO : row.getBigDecimal(valueProperty);
            result.put(row.getLong("orderentryid"), row.getBigDecimal("basicqty").subtract(written).max(BigDecimal.ZERO));
        }
        return result;
    }

    /** poentryid -> basic quantity not yet received nor stocked in. */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orderData) {
        Map<String, BigDecimal> result = new HashMap<>(orderData.size());
        for (DynamicObject row : orderData) {
            BigDecimal done = row.getBigDecimal("sumreceiptbaseqty").max(row.getBigDecimal("suminstockbaseqty"));
            result.put(row.getString("poentryid"), row.getBigDecimal("basicqty").subtract(done).max(BigDecimal.ZERO));
        }
        return result;
    }

    /** orderentryid -> basic quantity of the row. */
    public static Map<Long, BigDecimal> assembleOrderBasicQty(List<DynamicObject> orderData,
            Map<String, String> customParamMap) {
        Map<Long, BigDecimal> result = new HashMap<>(orderData.size());
        for (DynamicObject row : orderData) {
            result.put(row.getLong("orderentryid"), row.getBigDecimal("basicqty"));
        }
        return result;
    }

    /**
     * poentryid -> inBaseQtySum / receiveBaseQtySum: the basic quantities of the ERP's purchase in-stock and
     * receive bills (im_purinbill, im_purreceivebill) whose rows come from the order rows.
     */
    public static Map<String, Map<String, BigDecimal>> getErpStockBasicQty(String operation,
            List<DynamicObject> orders, Map<String, String> customParamMap) {
        Collection<String> poEntryIds = new HashSet<>(orders.size());
        orders.forEach(row -> poEntryIds.add(row.getString("poentryid")));
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(poEntryIds.size());
        String[][] erpBills = {{"im_purinbill", "inBaseQtySum"}, {"im_purreceivebill", "receiveBaseQtySum"}};
        for (String[] erpBill : erpBills) {
            for (DynamicObject row : QueryServiceHelper.query(erpBill[0],
                    "billentry.mainbillentryid poentryid,billentry.baseqty baseqty",
                    new QFilter("billentry.mainbillentryid", "in", poEntryIds).toArray())) {
                Map<String, BigDecimal> sums = result.computeIfAbsent(row.getString("poentryid"), k -> new HashMap<>(
                        Map.of("inBaseQtySum", BigDecimal.ZERO, "receiveBaseQtySum", BigDecimal.ZERO)));
                sums.merge(erpBill[1], row.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        return result;
    }
}
