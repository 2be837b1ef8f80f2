/*
 * Drives the e-commerce invoice services against in-memory stores. DataStore holds the bills and
 * EcPlatformServer plays the platform, and both are emptied before each test so no data carries
 * over between tests. Each test saves local orders, mall and purchase orders and status mappings,
 * then registers platform orders, applications and issued or rejected invoices. It hands one
 * service method a FormView whose report list selects the given rows. Assertions read the stores
 * back and check the view's notifications, messages, opened URLs and forms. The static builders
 * set fields from alternating name/value arguments, so those lists need an even length.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;

class EcInvoiceServiceTest {
    /**
     * Bare type for report rows. They are built directly, not through the entity factory, so they
     * carry only the fields set on them.
     */
    private static final DynamicObjectType REPORT = new DynamicObjectType("report");

    @BeforeEach
    void clear() {
        DataStore.clear();
        EcPlatformServer.clear();
    }

    /**
     * Builds an unsaved object of the entity from alternating field/value pairs; an odd-length
     * list fails on the missing value.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject save(String entity, Object... kv) {
        // Saves one object and returns what the store gives back for it, whose id later lookups
        // and links use.
        return DataStore.save(new DynamicObject[] {obj(entity, kv)})[0];
    }

    static DynamicObject load(String entity, String field, Object value) {
        // Reads back the single object of the entity whose field equals the value; every assertion
        // on stored state goes through this.
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(field, "=", value).toArray());
    }

    /** A mall order of one row of goods for the e-commerce order, and the purchase order made from it. */
    static DynamicObject purOrderRow(DynamicObject ecOrder, DynamicObject goods, String qty) {
        // The mall order gets a freshly saved settlement org and one entry pointing at the
        // e-commerce order and goods. It is saved before the purchase row is built so that its
        // entry has an id to link to.
        DynamicObject mal = obj("mal_order", "settleorg", save("bos_org", "name", "org"));
        mal.getDynamicObjectCollection("entryentity").add(obj("mal_order_entry", "order", ecOrder, "goods", goods));
        DataStore.save(new DynamicObject[] {mal});
        DynamicObject po = obj("pur_order");
        // The purchase row points back through srcentryid to that mall entry, gets a new poentryid
        // from the store and carries the ordered quantity.
        DynamicObject row = obj("pur_order_entry", "srcentryid", mal.getDynamicObjectCollection("entryentity").get(0)
                .getLong("id"), "poentryid", DataStore.newId(), "goods", goods, "jdorder", ecOrder, "qty", new BigDecimal(qty));
        po.getDynamicObjectCollection("materialentry").add(row);
        DataStore.save(new DynamicObject[] {po});
        return row;
    }

    static DynamicObject reportRow(String ecOrderId, String state) {
        DynamicObject row = new DynamicObject(REPORT);
        row.set("jdchildorderid", ecOrderId);
        row.set("jdinvoicestate", state);
        return row;
    }

    static FormView view(DynamicObject... rows) {
        // Rows come from the supplier; the selection numbers them 1 to n, so every given row is
        // selected.
        ReportList list = new ReportList(() -> List.of(rows));
        list.getEntryState().setSelectedRows(IntStream.rangeClosed(1, rows.length).toArray());
        // The services find the report list under the control key reportlistap.
        return new FormView().addControl("reportlistap", list);
    }

    static void emalStatus(String platform, String emalStatus, String number) {
        // Maps a platform invoice status to a local state number of status type 3. The tests below
        // expect that number as the order's invoicestate, e.g. ISSUED to 4 and REJECTED to 3.
        save("pbd_emalstatus", "statustypenumber", "3", "emaltype", platform, "emalstatusnumber", emalStatus, "number", number);
    }

    /**
     * Orders J1 and J2 under application M1 are invoiced together, and the platform issues 2 of
     * the 3 G1 and none of G2. The J2 invoice row is expected to go away, and the J1 row is
     * expected to be rescaled by 2/3: tax amount 100.00 becomes 66.67, amount 88.50 becomes 59.00,
     * and the header total follows at 66.67.
     */
    @Test
    void updateInvoiceRescalesToTheInvoicedQuantityAndMarksMissingOrdersPartlyFailed() {
        DynamicObject g1 = save("pbd_goods", "number", "G1");
        DynamicObject g2 = save("pbd_goods", "number", "G2");
        DynamicObject j1 = save("pbd_jdorder", "number", "J1", "markid", "M1", "invoicestate", "2");
        DynamicObject j2 = save("pbd_jdorder", "number", "J2", "markid", "M1", "invoicestate", "2");
        DynamicObject po1 = purOrderRow(j1, g1, "3");
        DynamicObject po2 = purOrderRow(j2, g2, "1");
        DynamicObject inv = obj("pur_invoice", "billno", "INV-1", "billstatus", "A", "sumtaxamount", new BigDecimal("150"),
                "sumamount", new BigDecimal("132.74"), "sumtax", new BigDecimal("17.26"));
        inv.getDynamicObjectCollection("entryentity1").add(obj("e1", "poentryid1", po1.get("poentryid"), "entryjdorder", j1,
                "goods1", g1, "qty1", new BigDecimal("3"), "taxamount1", new BigDecimal("100.00"),
                "amount1", new BigDecimal("88.50"), "tax1", new BigDecimal("11.50")));
        inv.getDynamicObjectCollection("entryentity1").add(obj("e1", "poentryid1", po2.get("poentryid"), "entryjdorder", j2,
                "goods1", g2, "qty1", BigDecimal.ONE, "taxamount1", new BigDecimal("50"),
                "amount1", new BigDecimal("44.24"), "tax1", new BigDecimal("5.76")));
        DataStore.save(new DynamicObject[] {inv});
        emalStatus("jd", EcPlatformServer.ISSUED, "4");
        // The platform prices G1 at 33.40, so the 2 issued units give J1 an invoice tax amount of
        // 2 × 33.40 = 66.80.
        EcPlatformServer.addOrder("jd", "J1", null, "DELIVERED").sku("G1", "3", "33.40");
        EcPlatformServer.addOrder("jd", "J2", null, "DELIVERED").sku("G2", "1", "50");
        // Application M1 covers both orders, so refreshing the J1 row is expected to update J2 as
        // well.
        EcGroupApiUtil.addInvoice(Map.of("jd", Map.of("markId", "M1", "supplierOrder", "J1,J2")));
        // Issued quantities per goods number. G2 gets zero, and the test expects that to give J2
        // state 8 and remove its invoice row.
        EcPlatformServer.issue("M1", "INV1", "C1", "2026-12-01", new BigDecimal("0.13"),
                Map.of("G1", new BigDecimal("2"), "G2", BigDecimal.ZERO));

        // Only J1's report row is selected, in applied state 2.
        FormView view = view(reportRow("J1", "2"));
        new JdEcInvoiceService().updateInvoice(view);

        DynamicObject j1After = load("pbd_jdorder", "number", "J1");
        assertEquals("4", j1After.getString("invoicestate"));
        assertEquals("INV1", j1After.getString("invoiceid"));
        assertEquals("C1", j1After.getString("invoicecode"));
        // compareTo ignores scale, so 66.80 and 66.8 are equal here.
        assertEquals(0, new BigDecimal("66.80").compareTo(j1After.getBigDecimal("invoicetaxamount")));
        assertEquals("8", load("pbd_jdorder", "number", "J2").getString("invoicestate"));
        DynamicObject invAfter = load("pur_invoice", "id", inv.getPkValue());
        // The invoice ends in status C, and the platform invoice number is written into its
        // entryentity rows.
        assertEquals("C", invAfter.getString("billstatus"));
        assertEquals(1, invAfter.getDynamicObjectCollection("entryentity1").size());
        DynamicObject row = invAfter.getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(new BigDecimal("2"), row.getBigDecimal("qty1"));
        assertEquals(new BigDecimal("66.67"), row.getBigDecimal("taxamount1"));
        assertEquals(new BigDecimal("59.00"), row.getBigDecimal("amount1"));
        assertEquals(new BigDecimal("66.67"), invAfter.getBigDecimal("sumtaxamount"));
        assertEquals("INV1", invAfter.getDynamicObjectCollection("entryentity").get(0).getString("invno"));
        assertTrue(view.getNotifications().contains("success:更新开票状态成功。"));
    }

    /** JD order J1 of 2 units at 10 in the given invoice state, applied for as M1 and issued; its report row. */
    static FormView issuedJ1(String state) {
        // One order of 2 units at 10, so a full issue gives an invoice tax amount of 20; no
        // per-goods quantity map is passed.
        save("pbd_jdorder", "number", "J1", "markid", "M1", "invoicestate", state);
        emalStatus("jd", EcPlatformServer.ISSUED, "4");
        EcPlatformServer.addOrder("jd", "J1", null, "DELIVERED").sku("G1", "2", "10");
        EcGroupApiUtil.addInvoice(Map.of("jd", Map.of("markId", "M1", "supplierOrder", "J1")));
        EcPlatformServer.issue("M1", "INV1", "C1", "2026-12-01", new BigDecimal("0.13"), null);
        return view(reportRow("J1", state));
    }

    /**
     * State 1 means no application yet. The service only posts a tip and leaves the state
     * unchanged.
     */
    @Test
    void updateInvoiceRefusesARowNotAppliedFor() {
        FormView view = issuedJ1("1");

        new JdEcInvoiceService().updateInvoice(view);

        assertTrue(view.getNotifications().contains("tip:请先提交开票申请。"));
        assertEquals("1", load("pbd_jdorder", "number", "J1").getString("invoicestate"));
    }

    /**
     * A rejected application on the zkh platform. The local invoice made from the order's purchase
     * row is expected to be deleted, and the rejection reason copied onto the order, with state 3
     * from the REJECTED mapping.
     */
    @Test
    void updateInvoiceDeletesTheInvoiceOfARejectedApplication() {
        DynamicObject z1 = save("pbd_order_zkh", "orderid", "Z1", "markid", "MZ", "invoicestate", "7");
        DynamicObject po = purOrderRow(z1, save("pbd_goods", "number", "S1"), "1");
        DynamicObject inv = obj("pur_invoice", "billno", "INV-2");
        inv.getDynamicObjectCollection("entryentity1").add(obj("e1", "poentryid1", po.get("poentryid")));
        DataStore.save(new DynamicObject[] {inv});
        emalStatus("zkh", EcPlatformServer.REJECTED, "3");
        EcPlatformServer.addOrder("zkh", "Z1", null, "DELIVERED").sku("S1", "1", "10");
        EcGroupApiUtil.addInvoice(Map.of("zkh", Map.of("markId", "MZ", "supplierOrder", "Z1")));
        EcPlatformServer.reject("MZ", "抬头与税号不符");

        new ZkhEcInvoiceService().updateInvoice(view(reportRow("Z1", "7")));

        assertFalse(QueryServiceHelper.exists("pur_invoice", inv.getPkValue()));
        DynamicObject z1After = load("pbd_order_zkh", "orderid", "Z1");
        assertEquals("3", z1After.getString("invoicestate"));
        assertEquals("抬头与税号不符", z1After.getString("invoiceresult"));
    }

    /**
     * The service opens the invaddress stored on the order of the selected row.
     */
    @Test
    void viewInvoiceOpensTheInvoiceOfTheOrder() {
        save("pbd_jdorder", "number", "J1", "invaddress", "https://jd/inv/1.pdf");
        FormView view = view(reportRow("J1", "4"));
        new JdEcInvoiceService().viewInvoice(view);
        assertEquals(List.of("https://jd/inv/1.pdf"), view.getUrls());
    }

    /**
     * Opens pbd_logistics as a modal form, passing the selected child order ids as a set and the
     * platform key as custom parameters; no local order is needed.
     */
    @Test
    void showInvoiceLogisticsOpensTheLogisticsOfTheOrder() {
        FormView view = view(reportRow("Z1", "4"));
        new ZkhEcInvoiceService().showInvoiceLogistics(view);
        FormShowParameter form = view.getForms().get(0);
        assertEquals("pbd_logistics", form.getFormId());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals(Set.of("Z1"), form.getCustomParams().get("ecChildOrderids"));
        assertEquals("zkh", form.getCustomParams().get("platform"));
    }

    /**
     * J9 is never registered on the platform, so only J1 is confirmed. The refusal for J9 comes
     * back as a tip prefixed with its order id.
     */
    @Test
    void jdConfirmReceiveShowsTheOrdersThePlatformRefused() {
        EcPlatformServer.addOrder("jd", "J1", null, "DELIVERED");
        FormView view = view(reportRow("J1", "4"), reportRow("J9", "4"));
        new JdEcInvoiceService().confirmReceive(view);
        assertEquals(List.of("jd/J1"), EcPlatformServer.confirmations());
        assertTrue(view.getNotifications().get(0).startsWith("tip:J9:订单不存在"));
    }

    /**
     * For zkh, the local order's state is read back from the platform after confirming, so
     * DELIVERED turns into RECEIVED.
     */
    @Test
    void zkhConfirmReceiveReadsTheOrderStateBack() {
        save("pbd_order_zkh", "orderid", "Z1", "state", "DELIVERED");
        EcPlatformServer.addOrder("zkh", "Z1", null, "DELIVERED");
        FormView view = view(reportRow("Z1", "4"));
        new ZkhEcInvoiceService().confirmReceive(view);
        assertEquals(EcPlatformServer.RECEIVED, load("pbd_order_zkh", "orderid", "Z1").getString("state"));
        assertEquals(List.of("success:更新收货状态成功"), view.getNotifications());
    }

    /**
     * Parent P1 has child orders C1 and C2 on the platform. Repair is expected to create a local
     * order for each child, carrying the parent id and the parent's pay code. It should also
     * relink the mall and purchase rows to the children in goods order, G1 to C1 and G2 to C2.
     */
    @Test
    void repaireDataSplitsTheParentOrderIntoItsChildOrders() {
        DynamicObject g1 = save("pbd_goods", "number", "G1");
        DynamicObject g2 = save("pbd_goods", "number", "G2");
        save("pbd_jdorder", "number", "P1", "jdorderid", "P1", "taxamount", new BigDecimal("80"));
        EcPlatformServer.addOrder("jd", "P1", null, "DELIVERED");
        EcPlatformServer.addOrder("jd", "C1", "P1", "DELIVERED").sku("G1", "1", "30");
        EcPlatformServer.addOrder("jd", "C2", "P1", "DELIVERED").sku("G2", "1", "50");
        DynamicObject mal = obj("mal_order", "jdorderid", "P1");
        DynamicObject po = obj("pur_order", "jdorderid", "P1");
        for (DynamicObject g : List.of(g1, g2)) {
            mal.getDynamicObjectCollection("entryentity").add(obj("mal_order_entry", "goods", g));
            po.getDynamicObjectCollection("materialentry").add(obj("pur_order_entry", "goods", g));
        }
        DataStore.save(new DynamicObject[] {mal, po});

        new JdEcInvoiceService().repaireData(view(reportRow("P1", "1")));

        DynamicObject c1 = load("pbd_jdorder", "number", "C1");
        DynamicObject c2 = load("pbd_jdorder", "number", "C2");
        assertEquals("P1", c1.getString("jdorderid"));
        assertEquals(EcPlatformServer.order("jd", "P1").payCode, c1.getString("paycode"));
        for (DynamicObject bill : List.of(load("mal_order", "id", mal.getPkValue()), load("pur_order", "id", po.getPkValue()))) {
            // Both bills are checked the same way; only the name of the entry collection differs.
            String entry = bill.getDataEntityType().getName().equals("mal_order") ? "entryentity" : "materialentry";
            assertEquals(c1.getLong("id"), bill.getDynamicObjectCollection(entry).get(0).getLong("jdorder"));
            assertEquals(c2.getLong("id"), bill.getDynamicObjectCollection(entry).get(1).getLong("jdorder"));
        }
    }

    /**
     * The scm_param flag oldmalversion sends both actions down another route. The results must
     * match the normal path: J1's tax amount is 2 × 10 = 20, and both success notices appear, here
     * each ending in a full stop.
     */
    @Test
    void oldMallVersionUpdatesAndConfirmsThroughJdOrderUtil() {
        save("scm_param", "appid", "mal", "key", "oldmalversion", "value", true);
        FormView view = issuedJ1("2");

        new JdEcInvoiceService().updateInvoice(view);
        new JdEcInvoiceService().confirmReceive(view);

        DynamicObject j1 = load("pbd_jdorder", "number", "J1");
        assertEquals("4", j1.getString("invoicestate"));
        assertEquals("INV1", j1.getString("invoiceid"));
        assertEquals(0, new BigDecimal("20").compareTo(j1.getBigDecimal("invoicetaxamount")));
        assertEquals(EcPlatformServer.RECEIVED, j1.getString("state"));
        assertEquals(List.of("success:更新开票状态成功。", "success:更新收货状态成功。"), view.getNotifications());
    }

    /**
     * The receiver head has a phone and an address but no name, so the split submit returns
     * nothing and shows one message.
     */
    @Test
    void submitRefusesAMissingReceiver() {
        DynamicObject head = obj("pur_invoicerequest", "revphone", "13800138000", "revaddress", 1L, "revaddressdetail", "1号");
        FormView view = view(reportRow("J1", "1"));
        assertTrue(new JdEcInvoiceService().invoiceBatchSplitSubmit(() -> head, view).isEmpty());
        assertEquals(List.of("收票人信息填写有误，请检查。\n姓名为必录字段，不允许为空。"), view.getMessages());
    }

    /**
     * Selecting 501 rows trips the 500-row limit before any receiver check. Selecting 500 rows
     * passes the limit and then fails on the receiver, since the head has only a name.
     */
    @Test
    void mergeRefusesMoreThanFiveHundredRows() {
        DynamicObject head = obj("pur_invoicerequest", "revname", "张三");
        FormView view = view(reportRow("J1", "1"));
        ((ReportList) view.getControl("reportlistap")).getEntryState().setSelectedRows(IntStream.rangeClosed(1, 501).toArray());
        assertTrue(new JdEcInvoiceService().invoiceMergeSubmit(() -> head, view).isEmpty());
        assertEquals(List.of("tip:合并开票的子订单数不能超过500，请重新选择。"), view.getNotifications());
        // 500 行不超过上限，继续校验收票人
        ((ReportList) view.getControl("reportlistap")).getEntryState().setSelectedRows(IntStream.rangeClosed(1, 500).toArray());
        assertTrue(new JdEcInvoiceService().invoiceMergeSubmit(() -> head, view).isEmpty());
        // The notification count stays at one, so the second call added no tip.
        assertEquals(1, view.getNotifications().size());
        assertTrue(view.getMessages().get(0).startsWith("收票人信息填写有误"));
    }
}
