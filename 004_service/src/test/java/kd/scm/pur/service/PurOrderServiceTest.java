/*
 * Checks IPurOrderService against one audited purchase order built in setUp with two open rows and
 * a stored exchange rate of 7. Each test calls the service by name, then reads the returned map or
 * reloads the order. Rows carry srcentryid 11 and 12 and poentryid 911 and 912, and each service
 * method selects rows by one of these or by row id.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurOrderServiceTest {

    /**
     * Rebuilt before each test; a test may change and save it further.
     */
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Rate 7 from currency 2 to local currency 3 for org 1, matching the order's org, curr and
        // loccurr references below.
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate");
        rate.set("org", 1L);
        rate.set("curr", 2L);
        rate.set("loccurr", 3L);
        rate.set("excval", new BigDecimal("7"));
        order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billstatus", "C");
        order.set("org", ref("bos_org", 1L));
        order.set("curr", ref("bd_currency", 2L));
        order.set("loccurr", ref("bd_currency", 3L));
        // Each row has price 10, tax price 11, 2 returned on receipt and 1 returned from stock.
        for (String srcEntryId : new String[] {"11", "12"}) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcentryid", srcEntryId);
            row.set("poentryid", "9" + srcEntryId);
            row.set("entrystatus", "A");
            row.set("price", new BigDecimal("10"));
            row.set("taxprice", new BigDecimal("11"));
            row.set("sumrecretqty", new BigDecimal("2"));
            row.set("suminstockretqty", new BigDecimal("1"));
        }
        // The rate is saved with the order so the service can find it when converting the order's
        // amounts.
        SaveServiceHelper.save(new DynamicObject[] {rate, order});
    }

    /**
     * Builds a reference object that carries only an id, enough for the order's org and currency
     * fields.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", method, args);
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectsReturnedQuantitiesAndAmountsPerOrderRow() {
        // The first lookup keys by poentryid and the second by srcentryid; only 12 is asked for in
        // the second, so it is the only key.
        Map<String, Map<String, BigDecimal>> byPoEntry = (Map<String, Map<String, BigDecimal>>) call(
                "collectDataForReceiptAndReturn", new HashSet<>(Collections.singleton("911")));
        Map<String, Map<String, BigDecimal>> bySrcEntry = (Map<String, Map<String, BigDecimal>>) call(
                "getDataForReceiptAndReturn", new HashSet<>(Collections.singleton("12")));

        Map<String, BigDecimal> row = byPoEntry.get("911");
        // Expected values: tax amount 11 × 2 = 22; tax 2 × (11 − 10) = 2; local amount 10 × 2 × 7
        // = 140; stock-return local tax amount 11 × 1 × 7 = 77.
        assertEquals(0, new BigDecimal("22").compareTo(row.get("sumrecrettaxamount")));
        assertEquals(0, new BigDecimal("2").compareTo(row.get("sumrecrettax")));
        assertEquals(0, new BigDecimal("140").compareTo(row.get("sumrecretlocamount")));
        assertEquals(0, new BigDecimal("77").compareTo(row.get("suminstockretloctaxamount")));
        assertEquals(Collections.singleton("12"), bySrcEntry.keySet());
    }

    @Test
    @SuppressWarnings("unchecked")
    void onlyOpenRowsOfAuditedOrdersCanBeDelivered() {
        DynamicObject first = order.getDynamicObjectCollection("materialentry").get(0);
        DynamicObject second = order.getDynamicObjectCollection("materialentry").get(1);
        // The closed second row (B) is expected to be undeliverable while the open first row stays
        // deliverable; results are keyed by row id.
        second.set("entrystatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {order});
        ListSelectedRow a = new ListSelectedRow(order.getPkValue());
        a.setEntryPrimaryKeyValue(first.getPkValue());
        ListSelectedRow b = new ListSelectedRow(order.getPkValue());
        b.setEntryPrimaryKeyValue(second.getPkValue());

        Map<Long, Boolean> canDeliver = (Map<Long, Boolean>) call("verifyCanSalOutStock", Arrays.asList(a, b));

        assertEquals(Boolean.TRUE, canDeliver.get(first.getLong("id")));
        assertEquals(Boolean.FALSE, canDeliver.get(second.getLong("id")));
    }

    @Test
    void cancellingClosesMatchingRowsAndTheOrderOnlyWhenAllRowsAreClosed() {
        // Cancelling by srcentryid 11 closes only that row; the order keeps status C while row 12
        // is open.
        call("cancelOrderUpdateStatus", Collections.singletonList("11"));
        DynamicObject once = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order");
        assertEquals("B", once.getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
        assertEquals("A", once.getDynamicObjectCollection("materialentry").get(1).getString("entrystatus"));
        assertEquals("C", once.getString("billstatus"));

        // Once the last open row is closed, the order itself becomes D.
        call("cancelOrderUpdateStatus", Collections.singletonList("12"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order").getString("billstatus"));
    }
}
