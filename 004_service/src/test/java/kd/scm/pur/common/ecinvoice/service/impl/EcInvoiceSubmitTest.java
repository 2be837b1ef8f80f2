/*
 * Drives the e-commerce invoice services against the fake platform EcPlatformServer. setUp clears
 * the store and the platform, then saves a pur_invoice code rule, a split and a merge conversion
 * rule from pur_order to pur_invoice, an invoice type per platform and an address for jd. It also
 * builds the receiver head exposed as the IDataModel. orders() builds a platform order, a mall
 * order row, a purchase order row, a receipt and a platform-side order for each id. view() exposes
 * the platform orders as selected report rows. The checks cover the invoices saved, the platform
 * order states and the parameters each application sent.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;

/** Invoice applications from the mall-order invoice report: push pur_order -> pur_invoice, then the platform. */
class EcInvoiceSubmitTest {
    /**
     * Entity type of the report rows view() builds; these rows are never saved.
     */
    private static final DynamicObjectType REPORT = new DynamicObjectType("report");
    /**
     * Every platform order saved so far, in order; view() makes one report row per entry and
     * selects them all.
     */
    private final List<DynamicObject> ecOrders = new ArrayList<>();
    /**
     * Id field of the current platform, set by orders(): number for jd and orderid otherwise.
     */
    private String idField;
    /**
     * Returns the single head built in setUp, carrying the receiver details and currentplatform.
     */
    private IDataModel model;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        EcPlatformServer.clear();
        save(obj("bos_coderule", "entity", "pur_invoice", "enable", true));
        // 拆分规则一行一张发票签收单，合并规则所选行合成一张
        Map.of(GenericEcInvoiceService.SPLIT_RULEID, "row", GenericEcInvoiceService.MERGE_RULEID, "all").forEach((rule, group) ->
            save(obj("botp_convertrule", "id", Long.valueOf(rule), "sourceentitynumber", "pur_order", "groupmode", group,
                    "targetentitynumber", "pur_invoice", "targetentry", "entryentity1", "fieldmap", "qty:qty1,amount:amount1,"
                            + "tax:tax1,taxamount:taxamount1,poentryid:poentryid1,goods:goods1,jdorder:entryjdorder")));
        // Each platform maps invoice number 2 to its own bd_invoicetype numbered PT, matching the
        // PT invtype of the report rows.
        for (String platform : List.of("jd", "zkh")) {
            save(obj("pbd_invoicetype", "emaltype", platform, "emalinvoicenumber", "2",
                    "bdinvoicetype", save(obj("bd_invoicetype", "number", "PT"))));
        }
        DynamicObject division = save(obj("bd_admindivision", "fullname", "广东省_深圳市_南山区"));
        // The split case expects billToProvince 19 and the old-mall case billToCounty 3155, the
        // first and last parts of this longnumber.
        save(obj("pbd_ecaddress", "platform", "jd", "admindivision", division.getPkValue(), "longnumber", "19.1607.3155"));
        DynamicObject head = obj("pur_invoicerequest", "revname", "张三", "revphone", "13800138000",
                "revaddress", division.getPkValue(), "revaddressdetail", "科技园1号", "wholeaddress", "广东省_深圳市_南山区");
        // The lambda makes getDataEntity return head.
        model = () -> head;
    }

    /** E-commerce orders of 3 units at 113 with tax, from one mall order, pushed into one purchase order. */
    private void orders(String platform, String... ids) {
        head().set("currentplatform", platform);
        // Any platform other than jd uses pbd_order_zkh and its orderid field.
        String entity = "jd".equals(platform) ? "pbd_jdorder" : "pbd_order_zkh";
        idField = "jd".equals(platform) ? "number" : "orderid";
        DynamicObject mal = obj("mal_order");
        DynamicObject po = obj("pur_order");
        for (String id : ids) {
            DynamicObject goods = save(obj("pbd_goods", "number", "G" + id));
            // Each platform order has taxamount 226, orderamount 339 (3 × 113) and invoicestate 1
            // before any submit.
            DynamicObject ec = save(obj(entity, idField, id, "invoicestate", "1", "taxamount", new BigDecimal("226"),
                    "orderamount", new BigDecimal("339")));
            row(ec, "entryentity", "goods", goods, "qty", new BigDecimal("3"), "price", new BigDecimal("113"));
            ecOrders.add(save(ec));
            // The mall row gets a fresh id, which the purchase row stores as srcentryid, chaining
            // purchase row to mall row to platform order.
            DynamicObject malRow = row(mal, "entryentity", "order", ec, "goods", goods, "id", DataStore.newId());
            // Purchase row: 3 at 100 net and 113 with tax, so 300 + 39 = 339, with sumrecretqty 1.
            // The split case then expects 2 units and 226 on the invoice row, which is 3 − 1 units
            // at 113.
            DynamicObject poRow = row(po, "materialentry", "srcentryid", malRow.get("id"), "poentryid", DataStore.newId(),
                    "goods", goods, "jdorder", ec, "qty", new BigDecimal("3"), "price", new BigDecimal("100"),
                    "taxprice", new BigDecimal("113"), "amount", new BigDecimal("300"), "tax", new BigDecimal("39"),
                    "taxamount", new BigDecimal("339"), "sumrecretqty", BigDecimal.ONE, "suminstockretqty", BigDecimal.ZERO);
            // A non-return receipt for the same po entry; its billno RC-<id> is what the invoice
            // row later shows as inbillno1.
            DynamicObject receipt = obj("pur_receipt", "billno", "RC-" + id, "isreturn", false);
            row(receipt, "materialentry", "poentryid", poRow.get("poentryid"));
            save(receipt);
            // Registers the order on the fake platform as DELIVERED with one sku G<id> of 3 at
            // 113.
            EcPlatformServer.addOrder(platform, id, null, "DELIVERED").sku("G" + id, "3", "113");
        }
        // Saved once after the loop, so a call with several ids gives one mall order and one
        // purchase order holding all their rows.
        save(mal);
        save(po);
    }

    private DynamicObject head() {
        return model.getDataEntity();
    }

    /** The report's query: a row per e-commerce order, with its invoice state and the number of its invoice. */
    private FormView view() {
        // Rows come from the stored platform order and from any pur_invoice whose
        // entryentity1.ecorder equals the order's id, so they show what was saved when the
        // supplier runs.
        ReportList list = new ReportList(() -> {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject ec : ecOrders) {
                DynamicObject stored = DataStore.get(ec.getDataEntityType().getName(), ec.getPkValue());
                DynamicObject inv = QueryServiceHelper.queryOne("pur_invoice", "billno",
                        new QFilter("entryentity1.ecorder", "=", ec.getString("id")).toArray());
                DynamicObject r = new DynamicObject(REPORT);
                // Fixed invoice-org columns; the firm name ends with a space that the split case
                // expects trimmed from the title sent to the platform.
                Map.of("jdchildorderid", stored.getString(idField), "jdinvoicestate", stored.getString("invoicestate"),
                        "invtype", "PT", "invoiceorg.id", "7", "invoiceorg.ffirmname.zh_CN", "金蝶软件 ",
                        "invoiceorg.ftaxregnum", "91440300", "invoiceorg.faddress", "深圳", "invoiceorg.phone", "0755-1234567",
                        "invoiceorg.depositbank", "招商银行", "invoiceorg.bankaccount", "6225").forEach(r::set);
                // invoiceamount and stockamount take the stored taxamount; amount 200 and tax 26
                // are the same for every row.
                Map.of("invoiceamount", stored.get("taxamount"), "stockamount", stored.get("taxamount"),
                        "amount", new BigDecimal("200"), "tax", new BigDecimal("26")).forEach(r::set);
                // invoiceno stays null until an invoice row points at this order.
                r.set("invoiceno", inv == null ? null : inv.getString("billno"));
                rows.add(r);
            }
            return rows;
        });
        // Selects indexes 1 through the number of orders, so every row is submitted.
        list.getEntryState().setSelectedRows(IntStream.rangeClosed(1, ecOrders.size()).toArray());
        return new FormView().addControl("reportlistap", list);
    }

    private static DynamicObject ec(String entity, String field, String id) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(field, "=", id).toArray());
    }

    /**
     * J2 already has an application on the platform, so J1 succeeds and J2 fails with 订单已申请开票.
     * Only J1's invoice remains, with one row of qty 2, tax amount 226, tax 26 and receipt RC-J1.
     * J1 moves to state 2 with a trimmed title, province 19, price 226 and a token. J2 moves to
     * state 3 with the error text, and the view is refreshed.
     */
    @Test
    void splitSubmitMakesAnInvoicePerOrderAndDeletesTheRefusedOnes() {
        orders("jd", "J1", "J2");
        // Records an application for J2 under another markId, so the platform refuses J2.
        EcGroupApiUtil.addInvoice(Map.of("jd", Map.of("markId", "OTHER", "supplierOrder", "J2")));
        FormView view = view();

        List<EcInvSubmitResult> results = new JdEcInvoiceService().invoiceBatchSplitSubmit(model, view);

        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess());
        assertTrue(results.get(1).getErrorInfo().get(0).endsWith("订单已申请开票: J2"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "", null);
        assertEquals(1, invoices.length);
        assertEquals(1, invoices[0].getDynamicObjectCollection("entryentity1").size());
        DynamicObject row = invoices[0].getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("qty1")));
        assertEquals(0, new BigDecimal("226").compareTo(row.getBigDecimal("taxamount1")));
        assertEquals(0, new BigDecimal("26").compareTo(row.getBigDecimal("tax1")));
        assertEquals("RC-J1", row.getString("inbillno1"));
        assertEquals(ecOrders.get(0).getString("id"), row.getString("ecorder"));
        assertEquals(0, new BigDecimal("226").compareTo(invoices[0].getBigDecimal("sumtaxamount")));
        assertEquals("张三", invoices[0].getString("revname"));
        DynamicObject j1 = ec("pbd_jdorder", "number", "J1");
        assertEquals("2", j1.getString("invoicestate"));
        assertEquals("2", j1.getString("invoicetype"));
        EcPlatformServer.Application app = EcPlatformServer.application(j1.getString("markid"));
        assertEquals("金蝶软件", app.params.get("title"));
        assertEquals("19", app.params.get("billToProvince"));
        assertEquals("226", app.params.get("invoicePrice"));
        assertFalse(String.valueOf(app.params.get("token")).isEmpty());
        assertEquals("3", ec("pbd_jdorder", "number", "J2").getString("invoicestate"));
        assertTrue(ec("pbd_jdorder", "number", "J2").getString("invoiceresult").endsWith("订单已申请开票: J2"));
        assertTrue(view.getOperations().contains("refresh"));
    }

    /**
     * J3 has no mall or purchase order behind it; it still produces a second result and its state
     * moves to 2.
     */
    @Test
    void splitSubmitReportsTheApplicationOfARowWithoutPurchaseOrder() {
        orders("jd", "J1");
        ecOrders.add(save(obj("pbd_jdorder", "number", "J3", "invoicestate", "1", "taxamount", new BigDecimal("226"))));
        EcPlatformServer.addOrder("jd", "J3", null, "DELIVERED").sku("G3", "3", "113");

        List<EcInvSubmitResult> results = new JdEcInvoiceService().invoiceBatchSplitSubmit(model, view());

        assertEquals(2, results.size());
        assertEquals("2", ec("pbd_jdorder", "number", "J3").getString("invoicestate"));
    }

    /**
     * Z1 and Z2 are merged into one invoice and one application, and both orders share its markId.
     * Z1's state becomes 7. supplierOrder is Z1,Z2, the address parts are joined without
     * separators, and invoicePrice 452 is the two report amounts of 226 added. Z1's returned unit
     * brings its sku count from 3 to 2.
     */
    @Test
    void mergeSubmitAppliesOnceForTheOrdersOfOneInvoice() {
        orders("zkh", "Z1");
        orders("zkh", "Z2");
        DynamicObject z1 = ecOrders.get(0);
        // A mall return with cfmstatus B of 1 unit worth 113 against Z1's goods.
        DynamicObject ret = obj("mal_returnreq", "cfmstatus", "B");
        row(ret, "entryentity", "ecorder", z1.getPkValue(), "goods", z1.getDynamicObjectCollection("entryentity").get(0)
                .get("goods"), "qty", BigDecimal.ONE, "taxamount", new BigDecimal("113"));
        save(ret);

        List<EcInvSubmitResult> results = new ZkhEcInvoiceService().invoiceMergeSubmit(model, view());

        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(1, BusinessDataServiceHelper.load("pur_invoice", "", null).length);
        DynamicObject z1After = ec("pbd_order_zkh", "orderid", "Z1");
        assertEquals("7", z1After.getString("invoicestate"));
        assertEquals(z1After.getString("markid"), ec("pbd_order_zkh", "orderid", "Z2").getString("markid"));
        Map<String, Object> params = EcPlatformServer.application(z1After.getString("markid")).params;
        assertEquals("Z1,Z2", params.get("supplierOrder"));
        assertEquals("广东省深圳市南山区科技园1号", params.get("billToAddress"));
        assertEquals("452", params.get("invoicePrice"));
        List<?> orders = (List<?>) params.get("supplierOrderList");
        Map<?, ?> z1Order = (Map<?, ?>) orders.stream().filter(o -> "Z1".equals(((Map<?, ?>) o).get("orderId"))).findFirst().get();
        assertEquals(0, new BigDecimal("226").compareTo((BigDecimal) z1Order.get("settleAmt")));
        assertEquals(2, ((Map<?, ?>) ((List<?>) z1Order.get("skuInfos")).get(0)).get("skuNum"));
        // 平台按申请的数量（Z1 退货后 2 件，Z2 3 件）开票，更新开票状态读回开票金额
        save(obj("pbd_emalstatus", "statustypenumber", "3", "emaltype", "zkh", "emalstatusnumber", EcPlatformServer.ISSUED, "number", "4"));
        EcPlatformServer.issue(z1After.getString("markid"), "INV1", "C1", "2026-12-01", new BigDecimal("0.13"), null);
        new ZkhEcInvoiceService().updateInvoice(view());
        // 565 is 2 × 113 for Z1 plus 3 × 113 for Z2.
        assertEquals(0, new BigDecimal("565").compareTo(ec("pbd_order_zkh", "orderid", "Z1").getBigDecimal("invoicetaxamount")));
    }

    /**
     * With the mall parameter oldmalversion set to true, a jd order still succeeds and yields one
     * invoice. Its application carries supplierOrder J1 and county code 3155.
     */
    @Test
    void oldMallVersionSubmitsThroughThePost() {
        save(obj("scm_param", "appid", "mal", "key", "oldmalversion", "value", true));
        orders("jd", "J1");

        List<EcInvSubmitResult> results = new JdEcInvoiceService().invoiceBatchSplitSubmit(model, view());

        assertTrue(results.get(0).isSuccess());
        DynamicObject j1 = ec("pbd_jdorder", "number", "J1");
        assertEquals("2", j1.getString("invoicestate"));
        Map<String, Object> params = EcPlatformServer.application(j1.getString("markid")).params;
        assertEquals("J1", params.get("supplierOrder"));
        assertEquals("3155", params.get("billToCounty"));
        assertEquals(1, BusinessDataServiceHelper.load("pur_invoice", "", null).length);
    }
}
