/*
 * Tests the purchase order helper against the in-memory store. bill() saves a bill with one
 * materialentry row per given entry status, each with qty 10, scheduled quantities 4 and refunded
 * quantity 0. The tests then pass row ids, keyed as Long, to the helper and read the stored bill
 * back to see what it wrote.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class PurOrderBillHelperTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    private static DynamicObject bill(String entity, String billstatus, String... rowStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billstatus", billstatus);
        for (String status : rowStatus) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            row.set("entrystatus", status);
            row.set("qty", new BigDecimal("10"));
            row.set("scheduleqty", new BigDecimal("4"));
            row.set("schedulebaseqty", new BigDecimal("4"));
            row.set("sumrefundqty", BigDecimal.ZERO);
        }
        // The saved bill is returned so rowId can read the ids its rows were given.
        return DataStore.save(new DynamicObject[] {bill})[0];
    }

    private static Long rowId(DynamicObject bill, int i) {
        return (Long) bill.getDynamicObjectCollection("materialentry").get(i).getPkValue();
    }

    @Test
    void addsScheduledQuantitiesAndChecksWhatRowsCanBeUnclosed() {
        DynamicObject order = bill("pur_order", "C", "A", "A");
        // Adds 2 to the stored 4, and the test expects 6 in both fields, so the update adds to the
        // stored value rather than overwriting it.
        PurOrderBillHelper.updateScheduleQty(Map.of(rowId(order, 0),
                Map.of("scheduleqty", new BigDecimal("2"), "schedulebaseqty", new BigDecimal("2"))));
        DynamicObject row = DataStore.get("pur_order", order.getPkValue()).getDynamicObjectCollection("materialentry")
                .get(0);
        assertEquals(new BigDecimal("6"), row.getBigDecimal("scheduleqty"));
        assertEquals(new BigDecimal("6"), row.getBigDecimal("schedulebaseqty"));

        // Row 0 now has 6 scheduled and is passed 4, while row 1 still has 4 and is passed 7;
        // against qty 10 the test expects true for the first row and false for the second.
        assertEquals(Map.of(rowId(order, 0), true, rowId(order, 1), false), PurOrderBillHelper
                .verifySrcQtyCanUnClose(Map.of(rowId(order, 0), new BigDecimal("4"), rowId(order, 1), new BigDecimal("7"))));
    }

    @Test
    void checksRowsForDeliveryScheduleAndSalesOutStock() {
        DynamicObject scpOrder = bill("scp_order", "C", "A", "A");
        DynamicObject salout = BusinessDataServiceHelper.newDynamicObject("scp_saloutstock");
        DynamicObject saloutRow = salout.getDynamicObjectCollection("materialentry").addNew();
        // A sales out-stock row that points at row 0 through srcentryid and carries a dsentryid
        // takes that row out of the result, leaving only row 1.
        saloutRow.set("srcentryid", String.valueOf(rowId(scpOrder, 0)));
        saloutRow.set("dsentryid", "DS-1");
        DataStore.save(new DynamicObject[] {salout});
        assertEquals(Map.of(rowId(scpOrder, 1), true), PurOrderBillHelper.verifyRowCanDeliverySchedule(
                Map.of((Long) scpOrder.getPkValue(), List.of(rowId(scpOrder, 0), rowId(scpOrder, 1)))));

        DynamicObject order = bill("pur_order", "C", "A", "B");
        // Entry status "A" is expected to allow sales out-stock, and "B" is expected not to.
        assertEquals(Map.of(rowId(order, 0), true, rowId(order, 1), false), PurOrderBillHelper.verifyCanSalOutStock(
                Map.of((Long) order.getPkValue(), List.of(rowId(order, 0), rowId(order, 1)))));
    }

    @Test
    void autoConfirmsUnconfirmedOrdersOfChangedRows() {
        DynamicObject[] orders = new DynamicObject[2];
        String[] status = {"A", "B"};
        for (int i = 0; i < 2; i++) {
            orders[i] = BusinessDataServiceHelper.newDynamicObject("pur_order");
            orders[i].set("cfmstatus", status[i]);
            orders[i].getDynamicObjectCollection("materialentry").addNew().set("poentryid", "P" + i);
        }
        DataStore.save(orders);
        // Only the order with cfmstatus "A" comes back; changing its status sets it to "C" and
        // leaves the "B" order as it was.
        DynamicObject[] unconfirmed = PurOrderBillHelper.getUnConfirmOrder(Set.of("P0", "P1"));
        assertEquals(1, unconfirmed.length);
        PurOrderBillHelper.changePurOrderStatus(unconfirmed);
        assertEquals("C", DataStore.get("pur_order", orders[0].getPkValue()).getString("cfmstatus"));
        assertEquals("B", DataStore.get("pur_order", orders[1].getPkValue()).getString("cfmstatus"));
    }
}
