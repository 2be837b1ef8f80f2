/*
 * Tests that the factory picks the order quantity service from the connecterp parameter ("eas" or
 * "k3cloud"), and how each service fills the sales out-stock limits and rates. Each test clears
 * the store and saves the parameter. It then runs qtyCalculate on one unsaved order row built by
 * rows(), with qty 100 and basic qty 1000.
 */
package kd.scm.pur.business.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.erp.impl.PurOrdChangEasQtyService;
import kd.scm.pur.business.erp.impl.PurOrderEasQtyService;
import kd.scm.pur.business.erp.impl.PurOrderXkQtyService;

class OrderQtyServiceFactoryTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Stores the ERP choice under key connecterp for the factory to read.
     */
    private static void connectErp(String erp) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("scm_param");
        param.set("appid", "eae607fb000143ac");
        param.set("key", "connecterp");
        param.set("value", erp);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /** Order rows: qty 100 in pieces, basic qty 1000 in grams (no conversion between them stored). */
    private static DynamicObjectCollection rows(String rateDown, String rateUp, String qtyDown) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        unit.set("id", 1L);
        DynamicObject gram = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        gram.set("id", 2L);
        // The unit and basic unit have different ids, and the test expects the base limits to be
        // computed from basicqty, not from qty.
        row.set("unit", unit);
        row.set("basicunit", gram);
        row.set("iscontrolqty", true);
        row.set("qty", new BigDecimal("100"));
        row.set("basicqty", new BigDecimal("1000"));
        row.set("saloutratedown", new BigDecimal(rateDown));
        row.set("saloutrateup", new BigDecimal(rateUp));
        row.set("saloutqtydown", new BigDecimal(qtyDown));
        return order.getDynamicObjectCollection("materialentry");
    }

    private static void assertNum(String expected, DynamicObject row, String field) {
        // compareTo ignores scale; the failure message shows the field and its actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + "=" + row.get(field));
    }

    @Test
    void easComputesLimitsFromRatesAndBaseQtyFromBasicQty() {
        connectErp("eas");
        IPurOrderQtyService service = OrderQtyServiceFactory.getOrderQtyService("pur_order");
        assertInstanceOf(PurOrderEasQtyService.class, service);
        assertInstanceOf(PurOrdChangEasQtyService.class, OrderQtyServiceFactory.getOrderQtyService("pur_ordchange"));
        DynamicObjectCollection rows = rows("10", "20", "0");

        // With rates 10 and 20 on qty 100, the expected limits are 90 and 120, that is 100 less 10
        // percent and 100 plus 20 percent. On basic qty 1000 they are 900 and 1200.
        service.qtyCalculate(rows);

        assertNum("90", rows.get(0), "saloutqtydown");
        assertNum("120", rows.get(0), "saloutqtyup");
        assertNum("900", rows.get(0), "saloutbaseqtydown");
        assertNum("1200", rows.get(0), "saloutbaseqtyup");
    }

    @Test
    void xkcloudComputesRatesFromLimits() {
        connectErp("k3cloud");
        IPurOrderQtyService service = OrderQtyServiceFactory.getOrderQtyService("pur_order");
        assertInstanceOf(PurOrderXkQtyService.class, service);
        DynamicObjectCollection rows = rows("0", "0", "80");

        // From lower limit 80 on qty 100, the expected lower rate is 20; with upper rate 0, the
        // upper limit becomes 100 and the lower limit stays 80.
        service.qtyCalculate(rows);

        assertNum("20", rows.get(0), "saloutratedown");
        assertNum("100", rows.get(0), "saloutqtyup");
        assertNum("0", rows.get(0), "saloutrateup");
        assertNum("80", rows.get(0), "saloutqtydown");

        DynamicObjectCollection zeroRows = rows("0", "0", "0");
        // With qty zero, the test expects no exception, and expects the preset upper limit 5 and
        // rate 0 to stay as they are.
        zeroRows.get(0).set("qty", BigDecimal.ZERO);
        zeroRows.get(0).set("saloutqtyup", new BigDecimal("5"));
        service.qtyCalculate(zeroRows);
        assertNum("5", zeroRows.get(0), "saloutqtyup");
        assertNum("0", zeroRows.get(0), "saloutrateup");
    }

    @Test
    void defaultWithoutErpLeavesRowsAsTheyAre() {
        DynamicObjectCollection rows = rows("10", "20", "0");

        // No ERP parameter is saved, so the default service is used; rates 10 and 20 are expected
        // to produce no limits.
        OrderQtyServiceFactory.getOrderQtyService("pur_order").qtyCalculate(rows);

        assertNum("0", rows.get(0), "saloutqtyup");
        assertNum("0", rows.get(0), "saloutqtydown");
    }
}
