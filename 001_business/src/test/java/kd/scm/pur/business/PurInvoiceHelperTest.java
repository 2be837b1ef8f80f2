/*
 * Tests the helper that pushes purchase invoices to AP bills and checks invoices before a push.
 * Each test saves stock bills whose material rows carry ERP source bill and entry ids, then an
 * invoice whose entryentity1 rows point at those stock rows. It then calls the helper and reads
 * back the AP bills and the reloaded invoice. The store is shared static state, so every test
 * first clears it.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurInvoiceHelperTest {

    @BeforeEach
    void setUp() {
        // apBill and apRows each load one AP bill by a single filter, so bills left by an earlier
        // test could be matched instead of this test's.
        DataStore.clear();
    }

    /**
     * Returns the same instance so a save can sit inside an expression such as
     * order.set("businesstype", save(bizType)); callers then read the id the save assigned.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A stock bill of the purchasing app, its rows pointing at ERP bill erpBillId, rows erpEntryIds. */
    private static DynamicObject stockBill(String entity, long erpBillId, long... erpEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (long erpEntryId : erpEntryIds) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcbillid", erpBillId);
            row.set("srcentryid", erpEntryId);
        }
        return save(bill);
    }

    /**
     * Points the new invoice row at the rowIndex-th material row of the saved stock bill, by
     * entity name, bill id and row id. The amount is qty times 10, so qty "3" gives actcheckamount
     * 30; qty "-1" is used for the return bill's row. The row is returned so a test can set more
     * fields on it.
     */
    private static DynamicObject invoiceRow(DynamicObject invoice, DynamicObject stockBill, int rowIndex, String qty) {
        DynamicObject row = invoice.getDynamicObjectCollection("entryentity1").addNew();
        row.set("srcbilltype1", stockBill.getDataEntityType().getName());
        row.set("srcbillid1", stockBill.getString("id"));
        row.set("srcentryid1", stockBill.getDynamicObjectCollection("materialentry").get(rowIndex).getString("id"));
        row.set("pobillid1", "0");
        row.set("qty1", new BigDecimal(qty));
        row.set("actcheckprice", new BigDecimal("10"));
        row.set("actchecktaxprice", BigDecimal.ZERO);
        // The tests expect the AP tax price 11.3 to come from this field, not from
        // actchecktaxprice, which is zero.
        row.set("taxprice1", new BigDecimal("11.3"));
        row.set("actcheckamount", new BigDecimal(qty).multiply(BigDecimal.TEN));
        return row;
    }

    /**
     * One AP bill per ERP source bill id is expected; a null result means none was made for that
     * id.
     */
    private static DynamicObject apBill(Object sourceBillId) {
        return BusinessDataServiceHelper.loadSingle("ap_finapbill", "",
            new QFilter("sourcebillid", "=", sourceBillId).toArray());
    }

    @Test
    void singleToApBillPushesStockInAndReceiptRowsAndMarksInvoice() {
        // ERP bill 9001 with entries 9101 and 9102 backs the in-stock bill, and ERP bill 9002 with
        // entry 9201 backs the receipt; invoice rows 0 and 1 take quantities 2 and 3 from the
        // in-stock bill, and row 2 takes 4 from the receipt.
        DynamicObject instock = stockBill("pur_instock", 9001L, 9101L, 9102L);
        DynamicObject receipt = stockBill("pur_receipt", 9002L, 9201L);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("billno", "INV-1");
        invoiceRow(invoice, instock, 0, "2");
        invoiceRow(invoice, instock, 1, "3");
        invoiceRow(invoice, receipt, 0, "4");
        invoice.getDynamicObjectCollection("entryentity").addNew().set("invsource", "2");
        save(invoice);

        String message = PurInvoiceHelper.singleToApBill(invoice, new HashMap<>());

        DynamicObject apIn = apBill(9001L);
        DynamicObject apRec = apBill(9002L);
        assertEquals("im_purinbill", apIn.getString("sourcebilltype"));
        assertEquals("562850542418677760", apIn.getString("ruleid"));
        assertEquals("im_purreceivebill", apRec.getString("sourcebilltype"));
        DynamicObjectCollection apRows = apIn.getDynamicObjectCollection("detailentry");
        // Both in-stock invoice rows land in one AP bill in invoice order, so AP row 0 maps to ERP
        // entry 9101 with quantity 2.
        assertEquals(2, apRows.size());
        assertEquals(9101L, apRows.get(0).getLong("e_sourcebillentryid"));
        // compareTo ignores scale, so 2 and 2.00 both pass where equals would fail.
        assertEquals(0, new BigDecimal("2").compareTo(apRows.get(0).getBigDecimal("quantity")));
        assertEquals(0, new BigDecimal("11.3").compareTo(apRows.get(0).getBigDecimal("pricetax")));
        assertEquals(0, new BigDecimal("4").compareTo(apRec.getDynamicObjectCollection("detailentry").get(0)
            .getBigDecimal("quantity")));
        assertTrue(message.contains(apIn.getString("billno")) && message.contains(apRec.getString("billno")),
            message);

        // Reloaded from the store so the check sees what the helper wrote back, not the in-memory
        // invoice built above.
        DynamicObjectCollection rows =
            BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice").getDynamicObjectCollection(
                "entryentity1");
        // Each invoice row carries the number of the AP bill made from its stock bill; the receipt
        // row is also flagged with isentrypay and entrypaytype "1".
        assertEquals(apIn.getString("billno"), rows.get(1).getString("entrypaybillno"));
        assertEquals(apRec.getString("billno"), rows.get(2).getString("entrypaybillno"));
        assertEquals("1", rows.get(2).getString("isentrypay"));
        assertEquals("1", rows.get(2).getString("entrypaytype"));
    }

    private static DynamicObjectCollection apRows(String sourceBillType) {
        return BusinessDataServiceHelper.loadSingle("ap_finapbill", "",
            new QFilter("sourcebilltype", "=", sourceBillType).toArray()).getDynamicObjectCollection("detailentry");
    }

    @Test
    void originToApBillPushesEachRowOnceWithItsQuantity() {
        // The in-stock and return bills share ERP bill 9001, and the test expects their rows in
        // one in-stock AP bill, with quantities 2 then -1.
        DynamicObject instock = stockBill("pur_instock", 9001L, 9101L);
        DynamicObject purReturn = stockBill("pur_return", 9001L, 9102L);
        DynamicObject receipt = stockBill("pur_receipt", 9002L, 9201L, 9202L);
        // This line type is set on the row without being saved; with acceptance on, the receipt
        // row using it is expected in an acceptance AP bill instead of a receipt one.
        DynamicObject accepted = BusinessDataServiceHelper.newDynamicObject("bd_linetype");
        accepted.set("acceptance", true);
        accepted.set("controlcriterion", "1");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoiceRow(invoice, instock, 0, "2");
        invoiceRow(invoice, purReturn, 0, "-1");
        invoiceRow(invoice, receipt, 0, "4").set("linetype1", BusinessDataServiceHelper.newDynamicObject("bd_linetype"));
        invoiceRow(invoice, receipt, 1, "5").set("linetype1", accepted);
        save(invoice);

        PurInvoiceHelper.originToApBIll(invoice, new HashMap<>());

        DynamicObjectCollection inRows = apRows("im_purinbill");
        assertEquals(2, inRows.size());
        assertEquals(0, new BigDecimal("2").compareTo(inRows.get(0).getBigDecimal("quantity")));
        assertEquals(0, new BigDecimal("-1").compareTo(inRows.get(1).getBigDecimal("quantity")));
        DynamicObjectCollection recRows = apRows("im_purreceivebill");
        assertEquals(1, recRows.size());
        assertEquals(0, new BigDecimal("4").compareTo(recRows.get(0).getBigDecimal("quantity")));
        // Only receipt row 1, ERP entry 9202, goes here, and its quantity is expected to stay
        // unset. Row 0, with a plain line type, goes to the receipt AP bill with quantity 4.
        DynamicObjectCollection accRows = apRows("pm_puracceptbill");
        assertEquals(1, accRows.size());
        assertEquals(9202L, accRows.get(0).getLong("e_sourcebillentryid"));
        assertEquals(null, accRows.get(0).get("quantity"));
    }

    @Test
    void singleToApBillReportsAFailedPush() {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoiceRow(invoice, stockBill("pur_instock", 9001L, 9101L), 0, "2");
        save(invoice);

        // the AP bill cannot be saved
        DataStore.setReadOnly(true);
        try {
            // The failed save is expected to surface as a KDException carrying the store's
            // read-only message, not as returned text.
            KDException e = assertThrows(KDException.class,
                () -> PurInvoiceHelper.singleToApBill(invoice, new HashMap<>()));
            assertTrue(e.getMessage().contains("the database is read-only"), e.getMessage());
        } finally {
            // setUp only clears the store, so without this reset the read-only flag could carry
            // into later tests.
            DataStore.setReadOnly(false);
        }
    }

    @Test
    void originToApBillSkipsRowsAlreadyPaid() {
        // ERP bill 9003's row is marked paid with bill number "AP-OLD". The test expects no AP
        // bill for 9003, only the new 9001 bill number in the returned set, and the paid row's
        // number left unchanged.
        DynamicObject instock = stockBill("pur_instock", 9001L, 9101L);
        DynamicObject paidInstock = stockBill("pur_instock", 9003L, 9301L);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoiceRow(invoice, instock, 0, "2");
        DynamicObject paid = invoiceRow(invoice, paidInstock, 0, "5");
        paid.set("isentrypay", "1");
        paid.set("entrypaybillno", "AP-OLD");
        save(invoice);

        Set<String> billnos = PurInvoiceHelper.originToApBIll(invoice, new HashMap<>());

        assertEquals(Set.of(apBill(9001L).getString("billno")), billnos);
        assertEquals(null, apBill(9003L));
        DynamicObjectCollection rows =
            BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice").getDynamicObjectCollection(
                "entryentity1");
        assertEquals("AP-OLD", rows.get(1).getString("entrypaybillno"));
    }

    /**
     * Left unsaved, since checkPurInvoiceData takes the objects directly; the single entryentity1
     * row holds only the order id.
     */
    private static DynamicObject checkedInvoice(String billno, String cfmstatus, String billstatus, String poBillId) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("billno", billno);
        invoice.set("cfmstatus", cfmstatus);
        invoice.set("billstatus", billstatus);
        invoice.getDynamicObjectCollection("entryentity1").addNew().set("pobillid1", poBillId);
        return invoice;
    }

    /**
     * Saves a business type with the given isgoods flag and an order pointing at it, then returns
     * the order id as a string for pobillid1.
     */
    private static String order(boolean goods) {
        DynamicObject bizType = BusinessDataServiceHelper.newDynamicObject("bd_biztype");
        bizType.set("isgoods", goods);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("businesstype", save(bizType));
        return save(order).getString("id");
    }

    @Test
    void checkPurInvoiceDataReportsPushedUnconfirmedAndUnaudited() {
        // A has cfmstatus "A", billstatus "C" and a paid row; B has billstatus "B"; C has
        // cfmstatus "B" and billstatus "C". The expected text holds, in input order, two lines for
        // A (already pushed, not signed), one for B (not audited) and none for C, each ending in a
        // newline.
        DynamicObject pushed = checkedInvoice("A", "A", "C", order(false));
        pushed.getDynamicObjectCollection("entryentity1").get(0).set("isentrypay", "1");
        String message = PurInvoiceHelper.checkPurInvoiceData(new DynamicObject[] {pushed,
            checkedInvoice("B", "B", "B", "0"), checkedInvoice("C", "B", "C", "0")});

        assertEquals("单据A已生成下游单据。\n单据A，签收状态不是已签收，不能生成下游单据。\n"
            + "单据B，单据状态不是已审核，不能签收。\n", message);
    }

    @Test
    void checkPurInvoiceDataRefusesGoodsBizTypeOrder() {
        // A goods business type on the linked order makes the helper throw instead of adding a
        // line to the message.
        DynamicObject invoice = checkedInvoice("G", "B", "C", order(true));
        KDBizException e = assertThrows(KDBizException.class,
            () -> PurInvoiceHelper.checkPurInvoiceData(new DynamicObject[] {invoice}));
        assertEquals("单据G，业务类型为非商品类采购才能生成应付。", e.getMessage());
    }
}
