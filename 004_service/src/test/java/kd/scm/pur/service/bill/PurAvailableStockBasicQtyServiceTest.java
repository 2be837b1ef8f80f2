/*
 * Tests the available-quantity service by name through the dispatcher. It stores a collaboration
 * out-stock bill, a purchase out-stock bill and an order, then calls each query method and
 * compares the map or collection it returns. queryOrderStockBasicQty and querySalOutStockBasicQty
 * return string values keyed by the ids passed in. getOrderStockBasicQty and
 * getCoreEntityAvailableBasicQty return BigDecimal values.
 */
package kd.scm.pur.service.bill;

import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class PurAvailableStockBasicQtyServiceTest {

    private static <T> T call(String method, Object... args) {
        // The return type is inferred from the caller, with no check.
        return DispatchServiceHelper.invokeBizService("scm", "pur", "IPurAvailableStockBasicQtyService", method, args);
    }

    private static BigDecimal n(int value) {
        return new BigDecimal(value);
    }

    @Test
    void availableQuantitiesOfOrderAndOutStockRows() {
        DataStore.clear();
        DynamicObject pcs = save(obj("bd_measureunits"));
        DynamicObject material = save(obj("bd_material"));
        DynamicObject scpOut = obj("scp_saloutstock", "billstatus", "C");
        // Order row 11 has an open row (status A) and a status B row with receipts. Order row 13
        // has two status B rows whose base quantity fields are 0 while the unit quantity fields
        // are not, with unit and base unit the same.
        row(scpOut, "materialentry", "poentryid", "11", "entrystatus", "A", "qty", n(6), "basicqty", n(6), "sumreceiptqty", n(0),
                "sumreceiptbaseqty", n(0), "suminstockqty", n(0), "suminstockbaseqty", n(0));
        row(scpOut, "materialentry", "poentryid", "11", "entrystatus", "B", "qty", n(4), "basicqty", n(4), "sumreceiptqty", n(3),
                "sumreceiptbaseqty", n(3), "suminstockqty", n(2), "suminstockbaseqty", n(2));
        row(scpOut, "materialentry", "poentryid", "13", "entrystatus", "B", "unit", pcs, "basicunit", pcs, "sumreceiptqty", n(3),
                "sumreceiptbaseqty", n(0), "suminstockqty", n(2), "suminstockbaseqty", n(0));
        row(scpOut, "materialentry", "poentryid", "13", "entrystatus", "B", "unit", pcs, "basicunit", pcs, "sumreceiptqty", n(0),
                "sumreceiptbaseqty", n(0), "suminstockqty", n(5), "suminstockbaseqty", n(0));
        save(scpOut);
        DynamicObject purOut = obj("pur_saloutstock");
        DynamicObject purOutRow = row(purOut, "materialentry", "basicqty", n(7));
        save(purOut);
        DynamicObject order = obj("pur_order");
        DynamicObject orderRow = row(order, "materialentry", "poentryid", "PO1", "material", material, "unit", pcs, "basicunit", pcs,
                "qty", n(10), "basicqty", n(10), "relateoutstockbaseqty", n(4), "sumreceiptbaseqty", n(5));
        save(order);

        // Order row 12 has no out-stock row and maps to "0"; values are strings, so the map
        // compares with string literals.
        assertEquals(Map.of("11", "9", "12", "0", "13", "8"), call("queryOrderStockBasicQty", List.of("11", "12", "13"), new HashMap<>()));
        String outRowId = purOutRow.getPkValue().toString();
        // The known row gives its basicqty 7, and the unknown id 99 gives "0" rather than being
        // left out.
        assertEquals(Map.of(outRowId, "7", "99", "0"), call("querySalOutStockBasicQty", List.of(outRowId, "99"), new HashMap<>()));
        Map<String, String> toOutStock = new HashMap<>(Map.of("tgtbilltype", "pur_saloutstock"));
        // With pur_saloutstock as the target, the order row is expected at 6 = basicqty 10 -
        // relateoutstockbaseqty 4. qty equals basicqty because unit and base unit match.
        Map<Long, Map<String, BigDecimal>> orderQty = call("getOrderStockBasicQty", List.of((Long) orderRow.getPkValue()), toOutStock);
        assertEquals(Map.of("basicqty", n(6), "qty", n(6)), orderQty.get((Long) orderRow.getPkValue()));
        // 可下推 = min(10 - 已收货5, 10 - 已关联4 + 本次2)
        assertEquals(Map.of("PO1", n(5)), call("getCoreEntityAvailableBasicQty", Map.of("PO1", n(2)), new HashMap<>()));
        // The result is copied to an ArrayList so equality does not depend on the returned
        // collection type.
        assertEquals(List.of("sumreceiptbaseqty"), new ArrayList<>(call("getTargetWriteProperty", "pur_receipt")));
        // Set.copyOf makes the order of the returned fields irrelevant.
        assertEquals(Set.of("basicqty", "promisebasicqty"), Set.copyOf(call("getAvailableQtyField", "pur_deliveryschedule")));
        // An empty id list fails with a RuntimeException instead of returning an empty map.
        assertThrows(RuntimeException.class, () -> call("queryOrderStockBasicQty", List.of(), new HashMap<>()));
    }
}
