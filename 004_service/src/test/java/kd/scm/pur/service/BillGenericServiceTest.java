/*
 * Exercises the scm/pur IBillGenericService through DispatchServiceHelper against the in-memory
 * DataStore, which setUp empties before each test. Each test builds bills with bill, row and set,
 * saves them, calls one service method by name through call, then reloads the bills with get or
 * DataStore.load to check the fields the service changed. The push helper links bills through
 * ConvertServiceHelper, so services that follow source links can find upstream or downstream
 * bills. DataStore.setReadOnly(true) makes the service's writes fail, and every test that uses it
 * switches it back in a finally block.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.sdk.scm.pur.extpoint.IBatchStockSupport;
import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;
import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

/**
 * The unchecked suppression covers the casts of service results to generic maps and lists in the
 * tests below.
 */
@SuppressWarnings("unchecked")
class BillGenericServiceTest {

    /** An extension that carries the row's note as extnote. */
    public static class NoteExt implements ICreateOrderSupport, IAutoStockSupport {
        /**
         * Returns one source-to-target field pair; collectsExtensionFieldsOfTheExtensionPoints
         * expects exactly this pair from both the order lookup and the stock lookup.
         */
        @Override
        public Map<String, String> getExtEntryPro() {
            return Collections.singletonMap("note", "extnote");
        }
    }

    /** An extension of batch stock that carries the row's lot as extlot. */
    public static class LotExt implements IBatchStockSupport {
        /**
         * This pair is expected only in the stock lookup, merged there with the note pair.
         */
        @Override
        public Map<String, String> getExtEntryPro() {
            return Collections.singletonMap("lot", "extlot");
        }
    }

    /** Plays the check of the change bill's active operation: a bill only saved is refused. */
    public static class ActiveOp extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // The validator checks each data entity the operation receives; its error text is
            // expected to appear after the service's own prefix in the failure message.
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity d : getDataEntities()) {
                        // Only status A is refused; any other status, or none, passes.
                        if ("A".equals(d.getDataEntity().getString("billstatus"))) {
                            addErrorMessage(d, "not audited");
                        }
                    }
                }
            });
        }
    }

    /**
     * Emptying the store keeps each test isolated, so DataStore.load calls such as the count of
     * pur_payapply bills see only what that test saved.
     */
    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a wrong expected type only
     * shows up as a ClassCastException at that assignment.
     */
    private static <T> T call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", method, args);
    }

    private static DynamicObject bill(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, kv);
        return obj;
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        // Returns the new row so a test can read its id later, for example to link another bill's
        // row to it.
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * kv holds alternating field names and values, e.g. ("billstatus", "C", "org", 1L) sets two
     * fields; an odd length throws ArrayIndexOutOfBoundsException on kv[i + 1], and a non-String
     * key throws ClassCastException.
     */
    private static DynamicObject set(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /**
     * Returning the argument lets a test wrap save around bill(...) in one expression and keep the
     * object.
     */
    private static <T> T save(T bill) {
        DataStore.save(new DynamicObject[] {(DynamicObject) bill});
        return bill;
    }

    private static Object id(DynamicObject obj) {
        return obj.getPkValue();
    }

    private static DynamicObject get(String entity, DynamicObject obj) {
        return DataStore.get(entity, obj.getPkValue());
    }

    /** Pushes whole bills and saves the targets, so that the link is kept. */
    private static DynamicObject push(String src, String tgt, DynamicObject source, String entry) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(src);
        args.setTargetEntityNumber(tgt);
        List<ListSelectedRow> rows = new ArrayList<>();
        // With no entry the loop runs once and selects the whole source bill; with an entry it
        // adds one selected row per entry row, each pointing at the source bill id and at that
        // row's id.
        for (DynamicObject r : entry == null ? List.of(source) : source.getDynamicObjectCollection(entry)) {
            ListSelectedRow sel = new ListSelectedRow(id(source));
            if (entry != null) {
                sel.setEntryEntityKey(entry);
                sel.setEntryPrimaryKeyValue(id(r));
            }
            rows.add(sel);
        }
        args.setSelectedRows(rows);
        // Only the first target bill of the push is saved and returned.
        return save(ConvertServiceHelper.push(args).getTargetDataObjects().get(0));
    }

    @Test
    void configurationIsReadFromTheSettings() {
        // With no settings saved, both checks are false and the connected ERP name is empty.
        assertFalse((Boolean) call("isCQConfig"));
        assertFalse((Boolean) call("isEASConfig"));
        assertEquals("", call("getConnectErp"));
        // Saving the data channel, the enabled API config and the connecterp parameter turns all
        // three answers around, so each answer comes from stored settings.
        save(bill("pbd_datachannel", "jointsystemtype", "cosmic", "enable", true));
        save(bill("pbd_apiconfig", "number", "EAS", "enable", true));
        save(bill("scm_param", "appid", "eae607fb000143ac", "key", "connecterp", "value", "xk"));
        assertTrue((Boolean) call("isCQConfig"));
        assertTrue((Boolean) call("isEASConfig"));
        assertEquals("xk", call("getConnectErp"));
    }

    @Test
    void unauditsAndDeletesPayments() {
        // The payment is saved already audited (C) and is expected to be unaudited and then
        // removed from the store.
        DynamicObject pay = save(bill("pur_pay", "billstatus", "C"));
        Map<String, Object> result = call("unAuditAndDeleteBill",
                new HashMap<>(Map.of("ids", List.of(id(pay)), "entityName", "pur_pay")));
        assertEquals(true, result.get("success"));
        assertNull(get("pur_pay", pay));
    }

    private static Map<String, Object> deleteNotices(DynamicObject qcqi) {
        // This is a separate service that takes an array of Long ids of inspection notices; the
        // cast requires the saved primary key to be a Long.
        return DispatchServiceHelper.invokeBizService("scm", "pur", "PurProblemNoticeService", "unAuditAndDeleteBill",
                new Object[] {new Long[] {(Long) id(qcqi)}});
    }

    @Test
    void deletesProblemNoticesMadeFromInspections() {
        DynamicObject qcqi = save(bill("qcqi_problemnotice", "billstatus", "C"));
        // The pur notice is pushed from the inspection notice, so the service can reach it through
        // the link when given only the inspection id.
        DynamicObject notice = push("qcqi_problemnotice", "pur_problemnotice", qcqi, null);
        assertEquals(true, deleteNotices(qcqi).get("success"));
        assertNull(get("pur_problemnotice", notice));
    }

    @Test
    void refusesProblemNoticesWithBillsDownstream() {
        DynamicObject qcqi = save(bill("qcqi_problemnotice", "billstatus", "C"));
        DynamicObject notice = push("qcqi_problemnotice", "pur_problemnotice", qcqi, null);
        // A rectification pushed from the notice gives the notice a downstream bill, so the
        // deletion is refused with the service's fixed message and the notice stays in the store.
        push("pur_problemnotice", "pur_rectification", notice, null);
        Map<String, Object> result = deleteNotices(qcqi);
        assertEquals(false, result.get("success"));
        assertEquals("存在下游单据，不允许删除。", result.get("message"));
        assertNotNull(get("pur_problemnotice", notice));
    }

    @Test
    void setsOrderConfirmStatusAndAppliesOrderChanges() {
        save(bill("pbd_apiconfig", "number", "CQSCM", "enable", true));
        DynamicObject erp = bill("pm_purorderbill");
        DynamicObject erpRow = row(erp, "materialentry", "qty", new BigDecimal("8"), "price", new BigDecimal("3"));
        save(erp);
        DynamicObject order = bill("pur_order", "cfmstatus", "A");
        // The order row's poentryid holds the ERP row's id as a string; that link is how the ERP
        // quantity 8 and price 3 are expected to replace the order's quantity 5.
        row(order, "materialentry", "poentryid", String.valueOf(id(erpRow)), "qty", new BigDecimal("5"),
                "sumoutstockqty", new BigDecimal("5"));
        save(order);
        // The change bill points at the ERP bill through sourcebillid; its status later decides
        // whether activation passes.
        DynamicObject change = save(bill("pur_ordchange", "sourcebillid", String.valueOf(id(erp))));

        // ids and status set the confirm status of each listed order, here from A to B.
        Map<String, Object> result = call("upPurOrderCfmstatus",
                new HashMap<>(Map.of("ids", List.of(id(order)), "status", "B")));
        assertEquals(true, result.get("success"));
        assertEquals("B", get("pur_order", order).getString("cfmstatus"));

        // The argument maps each order id to its ERP bill.
        result = call("purOrderBillActiveToPurOrderOp", new HashMap<>(Map.of(id(order), erp)));
        assertEquals(true, result.get("success"));
        DynamicObject changed = get("pur_order", order);
        DynamicObject changedRow = changed.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(new BigDecimal("8"), changedRow.getBigDecimal("qty"));
        assertEquals(new BigDecimal("3"), changedRow.getBigDecimal("price"));
        // Both the row's and the bill's log status are expected to become B once the change is
        // applied.
        assertEquals("B", changedRow.getString("rowlogstatus"));
        assertEquals("B", changed.getString("logstatus"));

        // With the change bill back at status A, activation is expected to fail with the text not
        // audited behind the service's own prefix.
        save(set(change, "billstatus", "A"));
        result = call("purOrderBillActiveToPurOrderOp", new HashMap<>(Map.of(id(order), erp)));
        assertEquals(false, result.get("success"));
        assertEquals("变更单生效失败：not audited", result.get("message"));
    }

    @Test
    void pushesPaymentRequestToAnAuditedPaymentApplication() {
        // Two rows of 100 and 50 are saved, but only the first row's id is passed in entryids.
        DynamicObject ap = bill("ap_payapply", "billno", "AP-1", "org", 1L);
        DynamicObject r1 = row(ap, "entry", "applyamount", new BigDecimal("100"));
        row(ap, "entry", "applyamount", new BigDecimal("50"));
        save(ap);
        Map<String, Object> result = call("pushBillToPurPayApply",
                new HashMap<>(Map.of("id", id(ap), "entryids", List.of(id(r1)))));
        assertEquals(Boolean.TRUE, result.get("success"));
        // Exactly one application is expected, already audited (C), and holding only the selected
        // row.
        List<DynamicObject> applies = DataStore.load("pur_payapply", null);
        assertEquals(1, applies.size());
        assertEquals("C", applies.get(0).getString("billstatus"));
        assertEquals(1, applies.get(0).getDynamicObjectCollection("entry").size());
    }

    @Test
    void numbersSplitPaymentApplicationsWithSuffixes() {
        // A stored convert rule from ap_payapply to pur_payapply with groupmode row is expected to
        // make each selected row its own application.
        save(bill("botp_convertrule", "id", 850607165197528064L, "sourceentitynumber", "ap_payapply",
                "targetentitynumber", "pur_payapply", "groupmode", "row"));
        DynamicObject ap = bill("ap_payapply", "billno", "AP-1");
        DynamicObject r1 = row(ap, "entry");
        DynamicObject r2 = row(ap, "entry");
        save(ap);
        List<Object> rows = List.of(id(r1), id(r2));
        Map<String, Object> result = call("pushBillToPurPayApply", new HashMap<>(Map.of("id", id(ap), "entryids", rows)));
        assertEquals(Boolean.TRUE, result.get("success"));
        List<DynamicObject> applies = DataStore.load("pur_payapply", null);
        // The two applications from one push share the base number and get the suffixes _1 and _2;
        // the test reads them in load order.
        assertEquals(List.of("PUR_PAYAPPLY-000001_1", "PUR_PAYAPPLY-000001_2"),
                List.of(applies.get(0).getString("billno"), applies.get(1).getString("billno")));
    }

    @Test
    void tellsMallOrdersFromPlatforms() {
        DynamicObject jd = save(bill("mal_order", "platform", "jd"));
        DynamicObject self = save(bill("mal_order", "platform", "self"));
        // Platform jd counts as an e-commerce platform and self does not; getOrderSource gives the
        // same answers keyed by order id in one map.
        assertTrue((Boolean) call("isEcPlatform", id(jd)));
        assertFalse((Boolean) call("isFromEc", id(self)));
        Map<Long, Boolean> source = call("getOrderSource", List.of(id(jd), id(self)));
        assertEquals(Map.of((Long) id(jd), true, (Long) id(self), false), source);
    }

    @Test
    void addsOrderedQuantitiesToSourcing() {
        // The comparison bill reaches the inquiry only through its inquiryno INQ-1 matching the
        // inquiry's billno.
        DynamicObject compare = bill("sou_compare", "inquiryno", "INQ-1");
        DynamicObject cRow = row(compare, "materialentry", "sumorderqty", BigDecimal.ZERO);
        save(compare);
        DynamicObject inquiry = save(bill("sou_inquiry", "billno", "INQ-1", "bizstatus", "C"));
        DynamicObject cfm = bill("sou_bidbillcfm", "bidstatus", "E");
        DynamicObject bRow = row(cfm, "entryentity", "sumorderqty", BigDecimal.ZERO);
        save(cfm);

        // data maps a row id to an ordered quantity given as a string; from a start of zero, 5 is
        // expected to become the row's sumorderqty and to move the inquiry's bizstatus from C to
        // D.
        Map<String, Object> result = call("updateSouStatus",
                new HashMap<>(Map.of("entitykey", "sou_compare", "data", Map.of(id(cRow), "5"))));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(new BigDecimal("5"), get("sou_compare", compare).getDynamicObjectCollection("materialentry")
                .get(0).getBigDecimal("sumorderqty"));
        assertEquals("D", get("sou_inquiry", inquiry).getString("bizstatus"));

        // The same call for a bid confirmation is expected to move its bidstatus from E to F.
        call("updateSouStatus", new HashMap<>(Map.of("entitykey", "sou_bidbillcfm", "data", Map.of(id(bRow), "3"))));
        assertEquals("F", get("sou_bidbillcfm", cfm).getString("bidstatus"));

        // For either entity key, a row id of 1L is expected to make the call report failure.
        for (String key : List.of("sou_compare", "sou_bidbillcfm")) {
            result = call("updateSouStatus", new HashMap<>(Map.of("entitykey", key, "data", Map.of(1L, "3"))));
            assertEquals(Boolean.FALSE, result.get("success"));
        }
    }

    @Test
    void setsReturnRequestConfirmStatus() {
        DynamicObject req = save(bill("mal_returnreq", "cfmstatus", "A"));
        // This method answers with a plain Boolean instead of a result map.
        assertTrue((Boolean) call("updateReturnReqCfmStatus", new HashMap<>(Map.of("ids", List.of(id(req)),
                "status", "B"))));
        assertEquals("B", get("mal_returnreq", req).getString("cfmstatus"));
    }

    @Test
    void clearsPaymentOfInvoiceRowsFromDeletedStockBills() {
        DynamicObject im = bill("im_purinbill");
        DynamicObject imRow = row(im, "billentry", "qty", BigDecimal.ONE);
        save(im);
        // The stock bill is pushed row by row from the inventory bill, so its row carries a link
        // back to imRow.
        DynamicObject instock = push("im_purinbill", "pur_instock", im, "billentry");
        DynamicObject stockRow = instock.getDynamicObjectCollection("billentry").get(0);
        DynamicObject invoice = bill("pur_invoice", "billno", "INV-1");
        // The first invoice row points at the pushed stock row and bill and is marked paid with
        // PAY-1; the second points at srcentryid 1 and serves as the control.
        row(invoice, "entryentity1", "srcentryid1", String.valueOf(id(stockRow)), "srcbillid1",
                String.valueOf(id(instock)), "isentrypay", "1", "entrypaybillno", "PAY-1");
        row(invoice, "entryentity1", "srcentryid1", "1", "isentrypay", "1");
        save(invoice);

        // The argument maps the inventory entity to bill id and row ids; the matching invoice row
        // is expected to get isentrypay 2 and an empty pay bill number, while the other keeps 1.
        call("updatePurInvoiceEntry", new HashMap<>(Map.of("im_purinbill", Map.of(id(im), List.of(id(imRow))))));
        List<DynamicObject> rows = get("pur_invoice", invoice).getDynamicObjectCollection("entryentity1");
        assertEquals("2", rows.get(0).getString("isentrypay"));
        assertEquals("", rows.get(0).getString("entrypaybillno"));
        assertEquals("1", rows.get(1).getString("isentrypay"));

        // Row one is marked paid again so the whole-bill variant, which takes only bill ids, can
        // be checked to reset it too.
        DynamicObject paid = get("pur_invoice", invoice);
        paid.getDynamicObjectCollection("entryentity1").get(0).set("isentrypay", "1");
        save(paid);
        call("updatePurInvoice", new HashMap<>(Map.of("im_purinbill", List.of(id(im)))));
        assertEquals("2", get("pur_invoice", invoice).getDynamicObjectCollection("entryentity1").get(0)
                .getString("isentrypay"));

        // With the store read-only, both calls are expected to throw instead of reporting failure
        // in a result map; the finally block restores writes for the rest of the test run.
        DataStore.setReadOnly(true);
        try {
            assertThrows(IllegalStateException.class, () -> call("updatePurInvoiceEntry",
                    new HashMap<>(Map.of("im_purinbill", Map.of(id(im), List.of(id(imRow)))))));
            assertThrows(IllegalStateException.class, () -> call("updatePurInvoice",
                    new HashMap<>(Map.of("im_purinbill", List.of(id(im))))));
        } finally {
            DataStore.setReadOnly(false);
        }
    }

    private static Map<String, Object> closeParam(DynamicObject order) {
        // The map is keyed by the ERP bill id 900, which matches the row's pobillid; inside,
        // closeStatus, alertDate and closer describe the close, and key 901, matching the row's
        // poentryid, gives that row's value 0.
        return new HashMap<>(Map.of("900", Map.of("closeStatus", "0", "alertDate", "2024-01-02 03:04:05",
                "closer", "7", "901", "0")));
    }

    private static DynamicObject orderToClose() {
        DynamicObject order = bill("pur_order", "billstatus", "C");
        row(order, "materialentry", "pobillid", "900", "poentryid", "901", "entrystatus", "A");
        return save(order);
    }

    @Test
    void closesOrdersAsTheErpSays() {
        DynamicObject order = orderToClose();
        Map<String, Object> result = call("updatePurCloseStatus", closeParam(order));
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject closed = get("pur_order", order);
        // Close status 0 is expected to close the order (D), record closer 7 as closer_id and set
        // the row's entrystatus to B.
        assertEquals("D", closed.getString("billstatus"));
        assertEquals(7L, closed.getLong("closer_id"));
        assertEquals("B", closed.getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
    }

    @Test
    void reportsAFailedCloseSave() {
        DynamicObject order = orderToClose();
        // A read-only store makes the close save fail; the service is expected to report success
        // false and leave the order at status C.
        DataStore.setReadOnly(true);
        Map<String, Object> result;
        try {
            result = call("updatePurCloseStatus", closeParam(order));
        } finally {
            DataStore.setReadOnly(false);
        }
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("C", get("pur_order", order).getString("billstatus"));
    }

    @Test
    void writesOffAndReversesStockBills() {
        DynamicObject order = bill("pur_order", "billno", "PO-W");
        row(order, "materialentry", "poentryid", "P1", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("10"));
        save(order);
        DynamicObject receipt = bill("pur_receipt", "billno", "RC-W" + System.nanoTime());
        // The receipt row links to the order row by poentryid P1 and to the ERP bill by srcbillid
        // ERP1, which is the id dataMap names.
        row(receipt, "materialentry", "srcbillid", "ERP1", "poentryid", "P1", "qty", new BigDecimal("4"));
        save(receipt);
        DynamicObject invoice = bill("pur_invoice", "billno", "INV-W" + System.nanoTime());
        // The invoice row links to the receipt through srcbillid1, which holds the receipt's id as
        // a string.
        row(invoice, "entryentity1", "srcbillid1", String.valueOf(id(receipt)));
        save(invoice);
        Map<String, Object> data = Map.of("pur_receipt", new HashSet<>(Set.of("ERP1")));

        // Type 1 writes off: the receipt and the linked invoice row get writeoffflag 1, and the
        // order's received quantity drops by the receipt's 4, from 10 to 6.
        assertEquals(Boolean.TRUE, ((Map<String, Object>) call("updatePurWriteOffStatus",
                new HashMap<>(Map.of("type", "1", "dataMap", data)))).get("success"));
        assertEquals("1", get("pur_receipt", receipt).getString("writeoffflag"));
        assertEquals("1", get("pur_invoice", invoice).getDynamicObjectCollection("entryentity1").get(0)
                .getString("writeoffflag"));
        assertEquals(new BigDecimal("6"), get("pur_order", order).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("sumreceiptqty"));

        // Type 0 reverses it: the flag goes back to 0 and the 4 is added back, giving 10.
        call("updatePurWriteOffStatus", new HashMap<>(Map.of("type", "0", "dataMap", data)));
        assertEquals("0", get("pur_receipt", receipt).getString("writeoffflag"));
        assertEquals(new BigDecimal("10"), get("pur_order", order).getDynamicObjectCollection("materialentry")
                .get(0).getBigDecimal("sumreceiptqty"));
    }

    @Test
    void writesBackEachBillOfAWriteOffOnceAndReportsAFailedSync() {
        DynamicObject order = bill("pur_order", "billno", "PO-M");
        row(order, "materialentry", "poentryid", "P2", "qty", new BigDecimal("10"),
                "sumreceiptqty", new BigDecimal("10"));
        save(order);
        for (String src : List.of("ERP2", "ERP3")) {
            DynamicObject receipt = bill("pur_receipt", "billno", "RC-" + src + System.nanoTime());
            row(receipt, "materialentry", "srcbillid", src, "poentryid", "P2", "qty", new BigDecimal("4"));
            save(receipt);
        }
        Map<String, Object> both = Map.of("pur_receipt", new HashSet<>(Set.of("ERP2", "ERP3")));
        // ERP2 is written off first; the second call names both bills, but only ERP3's 4 should
        // still be subtracted, so 10 − 4 − 4 = 2, whereas writing back ERP2 twice would give −2.
        call("updatePurWriteOffStatus", new HashMap<>(Map.of("type", "1",
                "dataMap", Map.of("pur_receipt", new HashSet<>(Set.of("ERP2"))))));
        call("updatePurWriteOffStatus", new HashMap<>(Map.of("type", "1", "dataMap", both)));
        assertEquals(new BigDecimal("2"), get("pur_order", order).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("sumreceiptqty"));

        // Reversing both with writes blocked is expected to end in success false instead of an
        // exception.
        DataStore.setReadOnly(true);
        Map<String, Object> result;
        try {
            result = call("updatePurWriteOffStatus", new HashMap<>(Map.of("type", "0", "dataMap", both)));
        } finally {
            DataStore.setReadOnly(false);
        }
        assertEquals(Boolean.FALSE, result.get("success"));
    }

    @Test
    void clearsAutoBillNumbersOnSalesOutStockRows() {
        DynamicObject salout = bill("scp_saloutstock");
        row(salout, "materialentry", "autorecbillno", "AR-1");
        row(salout, "materialentry", "autorecbillno", "AR-2");
        save(salout);
        // The rec call names AR-1 and the accept call names AR-2; after both calls, every row's
        // autorecbillno is expected to be empty.
        call("clearSaloutEntryAutoRecBillno", new HashSet<>(Set.of("AR-1")));
        call("clearSaloutEntryAutoAcceptBillNo", new HashSet<>(Set.of("AR-2")));
        for (DynamicObject r : get("scp_saloutstock", salout).getDynamicObjectCollection("materialentry")) {
            assertEquals("", r.getString("autorecbillno"));
        }
    }

    @Test
    void pushesAcceptanceBillsFromSalesOutStocks() {
        DynamicObject salout = bill("pur_saloutstock", "billno", "SO-1", "supplier", 3L);
        row(salout, "materialentry", "qty", new BigDecimal("2"));
        save(salout);
        // The list of source bills goes with an options map where ispur is true; one acceptance
        // bill is expected back, and reloading it shows it was saved with supplier 3 and row
        // quantity 2 carried over.
        List<DynamicObject> bills = call("pushAcceptBillByPurSaloutstock", List.of(salout), Map.of("ispur", "true"));
        assertEquals(1, bills.size());
        DynamicObject accept = DataStore.get("pur_accept", id(bills.get(0)));
        assertEquals(3L, accept.getLong("supplier"));
        assertEquals(new BigDecimal("2"), accept.getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("qty"));
    }

    @Test
    void collectsExtensionFieldsOfTheExtensionPoints() {
        // With no srm_transfer records, no extension fields are found.
        assertTrue(((Map<String, String>) call("getOrderBillExtPro")).isEmpty());
        // Each record ties an extension point number to a type number; the stock lookup is
        // expected to merge the batch and auto stock pairs, while the order lookup reads only
        // srmcreateorder.
        save(bill("srm_transfer", "number", "srmbatchstock", "typenumber", "TEST_LOT_EXT"));
        save(bill("srm_transfer", "number", "srmautostock", "typenumber", "TEST_NOTE_EXT"));
        save(bill("srm_transfer", "number", "srmcreateorder", "typenumber", "TEST_NOTE_EXT"));
        assertEquals(Map.of("lot", "extlot", "note", "extnote"), call("getStockExtPro"));
        assertEquals(Map.of("note", "extnote"), call("getOrderBillExtPro"));
    }
}
