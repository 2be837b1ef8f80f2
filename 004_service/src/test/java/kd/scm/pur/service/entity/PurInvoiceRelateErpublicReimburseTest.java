/*
 * Exercises the link between purchase invoices and a public reimbursement bill pushed from a
 * purchase receipt, on an in-memory store cleared before each test. A test builds a receipt row,
 * optionally the order row with its returned quantity, a signed invoice tied to the receipt row
 * through an e-commerce order, and a reimbursement whose expense row points at the receipt row,
 * then runs PurInvoiceRelateErpublicReimburse. The checks cover scaling amounts by the unreturned
 * share, copying invoice data into the reimbursement, refusing a fully returned order, passing on
 * a failed save, and writing the reimbursement bill number onto invoice rows after save and
 * delete.
 */
package kd.scm.pur.service.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurInvoiceRelateErpublicReimburseTest {
    /** A save check of the reimbursement: refuses a negative approved amount. */
    public static class AmountCheck extends AbstractOperationServicePlugIn {
        /**
         * Registers one anonymous validator, and refusedSaveIsThrown expects its message on the
         * thrown exception.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity bill : getDataEntities()) {
                        // Only a sign below zero is refused, so an approved amount of exactly zero
                        // passes.
                        if (bill.getDataEntity().getBigDecimal("approveamount").signum() < 0) {
                            addErrorMessage(bill, "approveamount < 0");
                        }
                    }
                }
            });
        }
    }

    /**
     * setUp sets this before every test. After the receipt is saved, the reimbursement's
     * wbsrcentryid and the invoice's srcentryid1 both point at its id.
     */
    private DynamicObject receiptRow;

    /**
     * Returns the same object it saved so calls can be nested, as when the invoice type is stored
     * inline while it is set on the invoice.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static DynamicObject bill(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static BigDecimal num(String v) {
        return new BigDecimal(v);
    }

    /** A receipt row of the order row 7001. */
    @BeforeEach
    void setUp() {
        // Wipes the store so that bills from one test never show up in the next.
        DataStore.clear();
        DynamicObject receipt = bill("pur_receipt");
        receiptRow = receipt.getDynamicObjectCollection("materialentry").addNew();
        receiptRow.set("poentryid", "7001");
        // Saving gives the row its id, and the id is read from receiptRow only after this call.
        save(receipt);
    }

    /** The order row 7001 (price 10, with tax 11.3) with returnedQty returned. */
    private void order(String returnedQty) {
        // The reimbursement covers 10 pieces of this row, so returnedQty 2 leaves 8 of 10 and
        // returnedQty 10 leaves none.
        DynamicObject order = bill("pur_order");
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        row.set("poentryid", "7001");
        row.set("price", num("10"));
        row.set("taxprice", num("11.3"));
        row.set("sumrecretqty", num(returnedQty));
        // Stock-in returns stay zero, so the receipt returns in sumrecretqty are the only returned
        // quantity in play.
        row.set("suminstockretqty", BigDecimal.ZERO);
        save(order);
    }

    /** A reimbursement of 10 pieces (113 with tax) from the receipt row. */
    private DynamicObject reimbursement() {
        DynamicObject er = bill("er_publicreimbursebill");
        er.set("billno", "ER-1");
        // 113 is 10 pieces at the tax price 11.3. Without tax the amount is 100 and the tax is 13,
        // as set on the row below.
        er.set("approveamount", num("113"));
        DynamicObject row = er.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("wbsrcbilltype", "pur_receipt");
        // Points the expense row at the receipt row saved in setUp, and the invoice row carries
        // the same id in srcentryid1.
        row.set("wbsrcentryid", receiptRow.getString("id"));
        for (String f : new String[] {"expenseamount", "currexpenseamount", "expeapproveamount",
            "expeapprovecurramount"}) {
            row.set(f, num("113"));
        }
        row.set("orientryamount", num("100"));
        row.set("taxamount", num("13"));
        // One payer account row; the first test expects its number back in payeraccount01 in
        // masked form, with only the leading four and trailing five digits showing.
        er.getDynamicObjectCollection("accountentry").addNew().set("payeraccount", "6222000011112222");
        return save(er);
    }

    /** Saves the e-commerce order with the mall order of the platform that carries it. */
    private static void boughtOn(String platform, DynamicObject ecOrder) {
        // The e-commerce order is saved first so it has a primary key before the mall order row
        // refers to it.
        save(ecOrder);
        DynamicObject malOrder = bill("mal_order");
        malOrder.set("platform", platform);
        // The mall order row ties the e-commerce order to the platform code passed in, jd or zkh
        // in these tests.
        malOrder.getDynamicObjectCollection("entryentity").addNew().set("order", ecOrder);
        save(malOrder);
    }

    /** A signed invoice of the order row, bought on JD (its e-commerce order carries the invoice). */
    private DynamicObject invoice() {
        DynamicObject jdOrder = bill("pbd_jdorder");
        jdOrder.set("invoicecode", "C1");
        jdOrder.set("invoiceid", "N1");
        // An amount of 100 and a tax of 13 give the 13.0000 tax rate that the first test expects
        // on the reimbursement's invoice row.
        jdOrder.set("invoiceamount", num("100.00"));
        jdOrder.set("invoicetax", num("13.00"));
        boughtOn("jd", jdOrder);
        DynamicObject invType = bill("bd_invoicetype");
        invType.set("number", "1");
        DynamicObject invoice = bill("pur_invoice");
        invoice.set("cfmstatus", "B");
        // Invoice type number 1 is the value the first test expects in invoicetypeitem.
        invoice.set("invtypeid", save(invType));
        DynamicObject inv = invoice.getDynamicObjectCollection("entryentity").addNew();
        inv.set("invcode", "C1");
        inv.set("invno", "N1");
        inv.set("invamount", num("113"));
        DynamicObject row = invoice.getDynamicObjectCollection("entryentity1").addNew();
        // Carries the same receipt row id and order row 7001 as the reimbursement, plus the key of
        // the JD order that holds invoice code C1 and number N1.
        row.set("srcentryid1", receiptRow.getString("id"));
        row.set("poentryid1", "7001");
        row.set("ecorder", jdOrder.getPkValue());
        return save(invoice);
    }

    @Test
    void relatesReimbursementToInvoicesLessReturns() {
        // With 2 of 10 returned, 8 remain: the approved and expense amounts become 113 × 8 / 10 =
        // 90.4, the amount without tax 100 × 8 / 10 = 80, and the account receives the scaled
        // 90.4.
        order("2");
        invoice();
        DynamicObject er = reimbursement();

        // Runs both steps, handleAfterPush and then related, and reads the result back from the
        // store instead of from er.
        new PurInvoiceRelateErpublicReimburse(er).handleAfterPush().related();

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(er.getPkValue(), "er_publicreimbursebill");
        // compareTo ignores scale, so a stored 90.40 still matches the literal 90.4.
        assertEquals(0, num("90.4").compareTo(saved.getBigDecimal("approveamount")));
        DynamicObject expense = saved.getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals(0, num("90.4").compareTo(expense.getBigDecimal("expenseamount")));
        assertEquals(0, num("80").compareTo(expense.getBigDecimal("orientryamount")));
        assertEquals("1", expense.getString("invoicetypeitem"));
        assertEquals("N1", expense.getString("invoiceno_entry"));
        DynamicObject erInvoice = saved.getDynamicObjectCollection("invoiceentry").get(0);
        assertEquals("C1", erInvoice.getString("invoicecode"));
        // The total comes unscaled from the invoice row's invamount of 113. The rate 13.0000 is
        // the JD order's tax 13 over its amount 100, written as a percent.
        assertEquals("113", erInvoice.getString("totalamount"));
        assertEquals("13.0000", erInvoice.getString("alltaxrate"));
        DynamicObject relation = saved.getDynamicObjectCollection("invoiceandexpense").get(0);
        // The relation row must pair exactly the expense row and the invoice row checked above.
        assertEquals(expense.getString("id"), relation.getString("expenseentryid"));
        assertEquals(erInvoice.getString("id"), relation.getString("invoiceentryid"));
        DynamicObject account = saved.getDynamicObjectCollection("accountentry").get(0);
        assertEquals(0, num("90.4").compareTo(account.getBigDecimal("receiveamount")));
        assertEquals("6222******12222", account.getString("payeraccount01"));
    }

    @Test
    void readsTheInvoicesOfEachPlatformAndAccountsByCurrency() {
        // Nothing is returned, so this test runs without any scaling.
        order("0");
        invoice();
        // A second receipt, with order row 7002, whose invoice N2 is tied to a zkh e-commerce
        // order instead of a JD one.
        DynamicObject receipt = bill("pur_receipt");
        DynamicObject row2 = receipt.getDynamicObjectCollection("materialentry").addNew();
        row2.set("poentryid", "7002");
        save(receipt);
        DynamicObject zkhOrder = bill("pbd_order_zkh");
        zkhOrder.set("invoiceid", "N2");
        boughtOn("zkh", zkhOrder);
        DynamicObject invoice = bill("pur_invoice");
        invoice.getDynamicObjectCollection("entryentity").addNew().set("invno", "N2");
        DynamicObject row = invoice.getDynamicObjectCollection("entryentity1").addNew();
        row.set("srcentryid1", row2.getString("id"));
        row.set("poentryid1", "7002");
        row.set("ecorder", zkhOrder.getPkValue());
        save(invoice);
        DynamicObject er = reimbursement();
        // 452 differs from the 113 + 113 = 226 of the two expense rows, so the two account amounts
        // show which source each one takes.
        er.set("approveamount", num("452"));
        DynamicObject expense = er.getDynamicObjectCollection("expenseentryentity").addNew();
        expense.set("wbsrcbilltype", "pur_receipt");
        expense.set("wbsrcentryid", row2.getString("id"));
        expense.set("expenseamount", num("113"));
        save(er);

        new PurInvoiceRelateErpublicReimburse(er).handleAfterPush().related();

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(er.getPkValue(), "er_publicreimbursebill");
        List<String> nos = new ArrayList<>();
        saved.getDynamicObjectCollection("expenseentryentity").forEach(e -> nos.add(e.getString("invoiceno_entry")));
        // Sorted because the test does not check the order of the expense rows after relating.
        nos.sort(null);
        assertEquals(List.of("N1", "N2"), nos);
        // 原币取费用分录，本位币取核定金额
        DynamicObject account = saved.getDynamicObjectCollection("accountentry").get(0);
        assertEquals(0, num("226").compareTo(account.getBigDecimal("orireceiveamount")));
        assertEquals(0, num("452").compareTo(account.getBigDecimal("receiveamount")));
    }

    @Test
    void insertsEveryRelatedInvoice() {
        DynamicObject invoice = bill("pur_invoice");
        // Two entries share code C1 and two have an empty code, yet all four must appear, in this
        // order.
        for (String[] codeNo : new String[][] {{"C1", "N1"}, {"C1", "N2"}, {"", "N3"}, {"", "N4"}}) {
            DynamicObject inv = invoice.getDynamicObjectCollection("entryentity").addNew();
            inv.set("invcode", codeNo[0]);
            inv.set("invno", codeNo[1]);
        }
        invoice.getDynamicObjectCollection("entryentity1").addNew().set("srcentryid1", receiptRow.getString("id"));
        save(invoice);
        DynamicObject er = reimbursement();

        // The constructor alone fills invoiceentry on er in memory. This test runs no push and no
        // order row exists.
        new PurInvoiceRelateErpublicReimburse(er);

        List<String> nos = new ArrayList<>();
        er.getDynamicObjectCollection("invoiceentry").forEach(row -> nos.add(row.getString("invoiceno")));
        assertEquals(List.of("N1", "N2", "N3", "N4"), nos);
    }

    @Test
    void fullyReturnedReimbursementIsDeletedAndRefused() {
        // All 10 pieces are returned, which leaves nothing to reimburse.
        order("10");
        DynamicObject er = reimbursement();
        PurInvoiceRelateErpublicReimburse relate = new PurInvoiceRelateErpublicReimburse(er);

        // handleAfterPush throws the platform's business exception, and the reimbursement saved
        // just before must also be gone from the store.
        KDBizException e = assertThrows(KDBizException.class, relate::handleAfterPush);

        assertEquals("关联订单已全部退货，无法生成对公报销单。", e.getMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(er.getPkValue(), "er_publicreimbursebill"));
    }

    @Test
    void refusedSaveIsThrown() {
        order("0");
        DynamicObject er = reimbursement();
        // With a negative approved amount the save fails with the message that AmountCheck adds,
        // and the exception must carry that message unchanged.
        er.set("approveamount", num("-1"));
        PurInvoiceRelateErpublicReimburse relate = new PurInvoiceRelateErpublicReimburse(er);

        KDBizException e = assertThrows(KDBizException.class, relate::handleAfterPush);

        assertEquals("approveamount < 0", e.getMessage());
    }

    @Test
    void writesBackInvoicesAfterSaveAndDelete() {
        DynamicObject invoice = invoice();
        DynamicObject er = reimbursement();
        // Built without a bill, since the write-back methods take reimbursement ids or bill
        // numbers directly.
        PurInvoiceRelateErpublicReimburse relate = new PurInvoiceRelateErpublicReimburse();

        // After a save, the invoice row linked to the reimbursement is marked with isentrypay 1,
        // entrypaytype 2 and the bill number ER-1.
        relate.writeBackPurInvAfterSaveErPublicReimburse(List.of((Long) er.getPkValue()));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice")
            .getDynamicObjectCollection("entryentity1").get(0);
        assertEquals("1", row.getString("isentrypay"));
        assertEquals("2", row.getString("entrypaytype"));
        assertEquals("ER-1", row.getString("entrypaybillno"));

        // A delete is keyed by bill number and clears the type and the number; isentrypay is not
        // checked afterwards.
        relate.writeBackPurInvAfterDelErPublicReimburse(List.of("ER-1"));
        row = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice")
            .getDynamicObjectCollection("entryentity1").get(0);
        assertEquals("", row.getString("entrypaytype"));
        assertEquals("", row.getString("entrypaybillno"));
    }

    @Test
    void writeBackLeavesRowsOfOtherBills() {
        DynamicObject invoice = invoice();
        // A row for another order row, already marked for ER-2, must keep its marks when ER-1 is
        // written and then cleared.
        DynamicObject other = invoice.getDynamicObjectCollection("entryentity1").addNew();
        other.set("poentryid1", "7002");
        other.set("isentrypay", "1");
        other.set("entrypaytype", "2");
        other.set("entrypaybillno", "ER-2");
        save(invoice);
        DynamicObject er = reimbursement();
        PurInvoiceRelateErpublicReimburse relate = new PurInvoiceRelateErpublicReimburse();

        relate.writeBackPurInvAfterSaveErPublicReimburse(List.of((Long) er.getPkValue()));
        relate.writeBackPurInvAfterDelErPublicReimburse(List.of("ER-1"));

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pur_invoice")
            .getDynamicObjectCollection("entryentity1");
        assertEquals("", rows.get(0).getString("entrypaybillno"));
        assertEquals("1", rows.get(1).getString("isentrypay"));
        assertEquals("2", rows.get(1).getString("entrypaytype"));
        assertEquals("ER-2", rows.get(1).getString("entrypaybillno"));
    }
}
