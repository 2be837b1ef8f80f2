/*
 * Exercises the purchase return and sales out-stock operation plug-ins against an in-memory store.
 * Each test builds bills with the Bills helpers and drives them through conversion pushes or named
 * operations. It then reads back the order, the schedule or the related bills to check quantities
 * and statuses. setUp clears DataStore and installs a fresh RequestContext before every test. It
 * then saves a default data channel, purchase order PO-1 with one row at qty 10, and a delivery
 * schedule whose row points at that order row. The order and schedule fields feed every helper, so
 * both are saved before any push or operation reads them.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.Bills.load;
import static kd.scm.pur.opplugin.Bills.obj;
import static kd.scm.pur.opplugin.Bills.row;
import static kd.scm.pur.opplugin.Bills.row0;
import static kd.scm.pur.opplugin.Bills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.check.CheckRelationUtil;

class PurReturnAndSalOutStockOpsTest {
    /**
     * Purchase order saved in setUp; its first materialentry row is the source row of every push
     * and the row whose quantities the checks read.
     */
    private DynamicObject order;
    /**
     * Delivery schedule whose single row links to the order row through srcentryid and starts with
     * relateoutstockqty 10, matching the order row.
     */
    private DynamicObject schedule;

    @BeforeEach
    void setUp() {
        // Wipes stored bills so queries in one test do not see bills saved by an earlier one.
        DataStore.clear();
        RequestContext.set(new RequestContext());
        // Saved before the bills so it is in the store when any push or operation runs.
        saved(obj("pbd_datachannel", "jointsystemtype", "self", "isdefault", true, "enable", true));
        order = obj("pur_order", "billno", "PO-1", "billstatus", "C", "cfmstatus", "F");
        // The single order row starts with sumoutstockqty and relateoutstockqty at the full 10;
        // assertOutStock measures closes and reopens against this starting point.
        row(order, "pobillid", "EPO-1", "poentryid", "PE1", "qty", qty("10"), "sumoutstockqty", qty("10"), "relateoutstockqty", qty("10"),
                "price", qty("10"));
        // The schedule row below reads the order row's primary key, so the order is saved first.
        saved(order);
        schedule = obj("scp_scheduledelivery", "billno", "DS-1");
        // Schedule row: qty 6, tied to the order row by srcentryid, with the same
        // relateoutstockqty of 10 as the order row.
        row(schedule, "srcentryid", orderRowId(), "qty", qty("6"), "relateoutstockqty", qty("10"));
        saved(schedule);
    }

    /**
     * Builds exact decimals from strings; every check compares with compareTo, so 10 and 10.00
     * count as equal.
     */
    private static BigDecimal qty(String value) {
        return new BigDecimal(value);
    }

    /**
     * Primary key of the first materialentry row, read from the in-memory order object rather than
     * reloaded.
     */
    private Object orderRowId() {
        return order.getDynamicObjectCollection("materialentry").get(0).getPkValue();
    }

    /**
     * Selects every materialentry row of source, adds params as key/value pairs and returns the
     * converted target bills without saving them. Params must come in pairs, because an odd count
     * makes params[i + 1] throw ArrayIndexOutOfBoundsException. Each key and value goes through
     * String.valueOf, so a null arrives as the text "null".
     */
    private static List<DynamicObject> push(DynamicObject source, String target, Object... params) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source.getDataEntityType().getName());
        args.setTargetEntityNumber(target);
        for (DynamicObject row : source.getDynamicObjectCollection("materialentry")) {
            // One selected row per entry: the bill's primary key names the bill and
            // setEntryPrimaryKeyValue names the entry inside it.
            ListSelectedRow selected = new ListSelectedRow(source.getPkValue());
            selected.setEntryEntityKey("materialentry");
            selected.setEntryPrimaryKeyValue(row.getPkValue());
            args.getSelectedRows().add(selected);
        }
        for (int i = 0; i < params.length; i += 2) {
            args.addCustomParam(String.valueOf(params[i]), String.valueOf(params[i + 1]));
        }
        return ConvertServiceHelper.push(args).getTargetDataObjects();
    }

    /** A sales out-stock row made from the order row: qty 10, received and stocked in as given. */
    private DynamicObject salOutStock(String received, String stockedIn) {
        // The order has one row, so the first pushed bill's row 0 corresponds to the order row.
        DynamicObject bill = push(order, "scp_saloutstock").get(0);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
        // These two totals decide what rowclose treats as open. With received 4 and stocked in 3,
        // the close tests expect the order and schedule totals to drop from 10 to 4.
        row.set("sumreceiptqty", qty(received));
        row.set("suminstockqty", qty(stockedIn));
        // Links the row back to the order bill, the order row and the schedule row by hand, so the
        // operations can reach the rows whose quantities they change.
        row.set("srcbillid", order.getPkValue());
        row.set("srcentryid", orderRowId());
        row.set("dsentryid", schedule.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        return saved(bill);
    }

    /**
     * Runs the named operation on one saved bill by entity name and primary key; the result
     * carries success, success ids and validation errors.
     */
    private static OperationResult run(String operation, DynamicObject bill) {
        return OperationServiceHelper.executeOperate(operation, bill.getDataEntityType().getName(),
                new Object[] {bill.getPkValue()});
    }

    /**
     * Checks the three linked totals together: the order row's sumoutstockqty and
     * relateoutstockqty and the schedule row's relateoutstockqty must all equal expected.
     */
    private void assertOutStock(String expected) {
        DynamicObject orderRow = row0(order);
        assertEquals(0, qty(expected).compareTo(orderRow.getBigDecimal("sumoutstockqty")));
        assertEquals(0, qty(expected).compareTo(orderRow.getBigDecimal("relateoutstockqty")));
        assertEquals(0, qty(expected).compareTo(row0(schedule).getBigDecimal("relateoutstockqty")));
    }

    /**
     * The return's audit is reproduced by hand: a sales return is pushed, a check relation is
     * created and both order-row totals are set to 2. Unaudit must then set the refund request's
     * cfmstatus to G and delete the sales return and the relation. It must also bring both order
     * totals back to zero.
     */
    @Test
    void unauditResetsRefundRequestDeletesSalesReturnAndRelationAndTakesOffReturnedQty() {
        DynamicObject refundApply = obj("pm_purrefundapplybill");
        // The refund row carries pobillid EPO-1 and poentryid PE1, the same ids as the order row.
        row(refundApply, "pobillid", "EPO-1", "poentryid", "PE1", "qty", qty("2"));
        saved(refundApply);
        DynamicObject ret = push(refundApply, "pur_return").get(0);
        ret.set("billno", "RT-1");
        // replenishtype 1 is the same value the next case gives its re-send return.
        ret.set("replenishtype", "1");
        saved(ret);
        DynamicObject request = obj("pur_request", "cfmstatus", "B");
        // The purchase request refers to the refund request through srcbillid as a string; its
        // cfmstatus starts at B.
        row(request, "srcbillid", String.valueOf(refundApply.getPkValue()));
        saved(request);
        // what the audit of the return left: an audited sales return with its relation, the order rows written
        List<DynamicObject> salReturns = BillPushAssistUtil.pushToTargetAuditBill(List.of(ret), "scp_return",
                "materialentry", "scp_salreturn");
        // These relation rows are what unaudit is later expected to remove from pur_checkrelation.
        CheckRelationUtil.createCheckRelation(List.of(ret), salReturns, "pur_return");
        DynamicObject orderRow = order.getDynamicObjectCollection("materialentry").get(0);
        // Both totals equal the return's qty 2, so taking the return off leaves each at zero;
        // signum() checks zero at any scale.
        orderRow.set("suminstockretqty", qty("2"));
        orderRow.set("sumrefundqty", qty("2"));
        saved(order);

        assertTrue(run("unaudit", ret).isSuccess());
        assertEquals("G", load(request).getString("cfmstatus"));
        assertTrue(QueryServiceHelper.query("scp_salreturn", "id", null).isEmpty());
        assertTrue(QueryServiceHelper.query("pur_checkrelation", "id", null).isEmpty());
        assertEquals(0, row0(order).getBigDecimal("suminstockretqty").signum());
        assertEquals(0, row0(order).getBigDecimal("sumrefundqty").signum());
    }

    /**
     * Both returns are unaudited in one call. Returned qty 5 is 2 + 3 and goes back to zero.
     * Refunded qty 2 matches only the replenishtype 1 return, so it reaches zero only if the
     * replenishtype 2 return's 3 is not taken off it as well.
     */
    @Test
    void unauditOfReSendAndOtherReturnOfOneOrderRowTakesOnlyTheReSentQtyOffTheRefund() {
        DynamicObject reSend = obj("pur_return", "billno", "RT-1", "replenishtype", "1");
        row(reSend, "pobillid", "EPO-1", "poentryid", "PE1", "qty", qty("2"));
        DynamicObject other = obj("pur_return", "billno", "RT-2", "replenishtype", "2");
        row(other, "pobillid", "EPO-1", "poentryid", "PE1", "qty", qty("3"));
        saved(reSend);
        saved(other);
        DynamicObject orderRow = order.getDynamicObjectCollection("materialentry").get(0);
        orderRow.set("suminstockretqty", qty("5"));
        orderRow.set("sumrefundqty", qty("2"));
        saved(order);

        // Both primary keys go into one operation, so the two returns of the same order row are
        // handled in a single run.
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "pur_return",
                new Object[] {reSend.getPkValue(), other.getPkValue()}).isSuccess());
        assertEquals(0, row0(order).getBigDecimal("suminstockretqty").signum());
        assertEquals(0, row0(order).getBigDecimal("sumrefundqty").signum());
    }

    /**
     * With received 4 and stocked in 3, rowclose is expected to leave 4 on the order and schedule,
     * taking off the 6 not received. It should also set the order's cfmstatus to B and the
     * out-stock row's entrystatus to B.
     */
    @Test
    void rowCloseTakesOpenQtyOffOrderAndScheduleAndReopensOrder() {
        DynamicObject salOutStock = salOutStock("4", "3");

        assertTrue(run("rowclose", salOutStock).isSuccess());
        assertOutStock("4");
        assertEquals("B", load(order).getString("cfmstatus"));
        assertEquals("B", row0(salOutStock).getString("entrystatus"));
    }

    /**
     * With received and stocked in both at 10 nothing is open, so the totals stay 10 and cfmstatus
     * stays F.
     */
    @Test
    void rowCloseLeavesRowWithNothingOpenUntouched() {
        DynamicObject salOutStock = salOutStock("10", "10");

        assertTrue(run("rowclose", salOutStock).isSuccess());
        assertOutStock("10");
        assertEquals("F", load(order).getString("cfmstatus"));
    }

    /**
     * Close then reopen: the 6 taken off returns, so the totals go back to 10, cfmstatus to F and
     * entrystatus to A.
     */
    @Test
    void rowReopenPutsOpenQtyBack() {
        DynamicObject salOutStock = salOutStock("4", "3");
        // The close result is not checked here; the rowclose case covers it.
        run("rowclose", salOutStock);

        assertTrue(run("rowunclose", salOutStock).isSuccess());
        assertOutStock("10");
        assertEquals("F", load(order).getString("cfmstatus"));
        assertEquals("A", row0(salOutStock).getString("entrystatus"));
    }

    /**
     * After the sales row is closed, the order row is closed as well (entrystatus B). rowunclose
     * must then fail on the first row and leave the totals at 4.
     */
    @Test
    void rowReopenIsRefusedWhenTheOrderRowIsClosed() {
        DynamicObject salOutStock = salOutStock("4", "3");
        run("rowclose", salOutStock);
        DynamicObject closedOrder = load(order);
        // Edits a freshly loaded copy so the saved order keeps what rowclose wrote and only adds
        // the closed row status.
        closedOrder.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
        saved(closedOrder);

        OperationResult result = run("rowunclose", salOutStock);
        assertFalse(result.isSuccess());
        // The first error must start with 第1行, naming row 1 of the out-stock bill.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().startsWith("第1行"));
        assertOutStock("4");
    }

    /**
     * Pushing the schedule with split params for its row yields two out-stock rows of 4 and 1, so
     * sumqty is 5. Each row's entrysettleorg takes the schedule's settleorg.
     */
    @Test
    void pushSumsTheSplitRowsAndGivesEachTheSettleOrg() {
        DynamicObject unit = saved(obj("bd_measureunits", "number", "pcs"));
        DynamicObject settleOrg = saved(obj("bos_org", "number", "S-1"));
        schedule.set("settleorg", settleOrg);
        saved(schedule);
        // The custom param's key is the order row id and its value is a JSON array with one object
        // per split row.
        String key = String.valueOf(orderRowId());
        // Each field name carries the row id as a suffix: %1$s is the id, %2$s the basic qty and
        // %3$s the unit id. For id 100 and qty 4 the first object begins
        // {"matchorderbasicqty_100":"4".
        String split = "{\"matchorderbasicqty_%1$s\":\"%2$s\",\"unit_%1$s\":\"%3$s\"}";
        String params = "[" + String.format(split, key, "4", unit.getPkValue()) + ","
                + String.format(split, key, "1", unit.getPkValue()) + "]";

        DynamicObject bill = push(schedule, "scp_saloutstock", key, params).get(0);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        assertEquals(0, qty("5").compareTo(bill.getBigDecimal("sumqty")));
        for (DynamicObject row : rows) {
            assertEquals(settleOrg.getPkValue(), row.get("entrysettleorg"));
        }
    }

    /**
     * The schedule row is split over the two order rows listed in srcOrderEntryIds, and each
     * out-stock row takes poentryid, line type and price from its own order row. Row 1 is 4 at
     * price 10, giving amount 40; row 2 is 2 at price 20, giving taxamount 40; sumqty is 6. The
     * head takes the order's business type, the bizperson of current user 7 and org 9.
     */
    @Test
    void pushSplitsScheduleRowByOrderRowsAndFillsAndPricesEachFromItsOwnOrderRow() {
        DynamicObject bizType = saved(obj("bd_biztype", "number", "110"));
        DynamicObject unit = saved(obj("bd_measureunits", "number", "pcs"));
        // Bizperson for user 7; the bill's contacter is expected to be this record because the
        // context user is set to 7 next.
        DynamicObject person = saved(obj("scp_bizperson", "user", 7L, "status", "C"));
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(9L);
        DynamicObject orderRow1 = order.getDynamicObjectCollection("materialentry").get(0);
        orderRow1.set("actprice", qty("10"));
        orderRow1.set("linetype", saved(obj("bd_linetype", "number", "010")));
        order.set("businesstype", bizType);
        // Second order row PE2: qty 5 at price 20, with no actprice or line type of its own.
        DynamicObject orderRow2 = row(order, "poentryid", "PE2", "qty", qty("5"), "price", qty("20"));
        saved(order);
        String key = String.valueOf(orderRowId());
        // The template opens with '[' so the first object starts the array. The second format
        // swaps that for ',' to append, and a final ']' closes the array. Each object names its
        // order row in entryid_<key>.
        String split = "[{\"entryid_%1$s\":\"%2$s\",\"matchorderbasicqty_%1$s\":\"%3$s\",\"unit_%1$s\":\"%4$s\"}";
        String params = String.format(split, key, orderRowId(), "4", unit.getPkValue())
                + String.format(split.replace('[', ','), key, orderRow2.getPkValue(), "2", unit.getPkValue()) + "]";

        // srcOrderEntryIds lists both order row ids as one bracketed, comma-separated string; the
        // split array follows under the order row key.
        DynamicObject bill = push(schedule, "scp_saloutstock", "srcOrderEntryIds",
                "[" + orderRowId() + "," + orderRow2.getPkValue() + "]", key, params).get(0);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        assertEquals(0, qty("4").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, qty("40").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals("PE1", rows.get(0).getString("poentryid"));
        assertEquals(orderRow1.getDynamicObject("linetype").getPkValue(), rows.get(0).get("linetype_id"));
        assertEquals(0, qty("2").compareTo(rows.get(1).getBigDecimal("basicqty")));
        assertEquals(0, qty("40").compareTo(rows.get(1).getBigDecimal("taxamount")));
        assertEquals("PE2", rows.get(1).getString("poentryid"));
        assertEquals(bizType.getPkValue(), bill.get("businesstype_id"));
        assertEquals(person.getPkValue(), bill.get("contacter_id"));
        assertEquals(9L, bill.get("org"));
        assertEquals(0, qty("6").compareTo(bill.getBigDecimal("sumqty")));
    }
}
