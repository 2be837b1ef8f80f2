/*
 * Runs the upgrade routines of DataUpgradePluginUtils against the pur route using raw SQL. Each
 * test empties the listed tables and the object store, inserts rows either positionally or by
 * named columns, calls one routine, then reads single values back. Each routine is expected to
 * return true, and the StringBuilder passed in collects its log text.
 */
package kd.scm.pur.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataUpgradePluginUtilsTest {
    private static final DBRoute PUR = DBRoute.of("pur");
    /**
     * Every table the tests write to. They are emptied before each test because rows are inserted
     * with fixed keys that would otherwise collide.
     */
    private static final String[] TABLES = {"t_pur_order_a", "t_pur_orderentry", "t_pur_check_a", "t_pur_checkentry2",
            "t_pur_check", "t_pur_invoice", "t_pur_invoice_a", "t_pur_invoicentry2_a", "t_pur_invoicedetail",
            "t_bd_invoicetype", "t_org_org_l", "t_bd_bizpartner_l"};

    @BeforeEach
    void clean() {
        DataStore.clear();
        for (String table : TABLES) {
            sql("delete from " + table);
        }
    }

    private static void sql(String sql, Object... params) {
        DB.execute(PUR, sql, params);
    }

    /**
     * Returns the first column of the first row; the query must yield at least one row.
     */
    private static Object one(String sql) {
        try (DataSet ds = DB.queryDataSet("test", PUR, sql)) {
            return ds.next().get(0);
        }
    }

    /**
     * Only entries of orders created after the begin date whose third value is nonzero are
     * expected to get discount type A. Entries 10 and 13 qualify; 11 has zero, and 12 belongs to
     * the older order 2, so the log reports 2. Both the literal 'NULL' and a blank count as unset.
     */
    @Test
    void discountTypeOfBillsCreatedSinceBeginDate() {
        sql("insert into t_pur_order_a values (1, ?), (2, ?)", Timestamp.valueOf("2024-05-01 00:00:00"),
                Timestamp.valueOf("2019-05-01 00:00:00"));
        sql("insert into t_pur_orderentry values (10, 1, 5, 'NULL'), (11, 1, 0, 'NULL'), (12, 2, 5, ' '), (13, 1, 5, ' ')");
        StringBuilder info = new StringBuilder();

        assertTrue(DataUpgradePluginUtils.upgradeDiscounttype("pur", info, Timestamp.valueOf("2020-01-01 00:00:00")));

        assertTrue(info.toString().contains("获取总数据量2"), info.toString());
        assertEquals("A", one("select fdiscounttype from t_pur_orderentry where fentryid = 10"));
        assertEquals("NULL", one("select fdiscounttype from t_pur_orderentry where fentryid = 11"));
        assertEquals(" ", one("select fdiscounttype from t_pur_orderentry where fentryid = 12"));
        assertEquals("A", one("select fdiscounttype from t_pur_orderentry where fentryid = 13"));
    }

    /**
     * With no begin date, the actual check price and amount are copied from the row's price and
     * amount.
     */
    @Test
    void actualCheckPriceAndAmountFromPriceAndAmount() {
        sql("insert into t_pur_check_a values (1, ?)", new Date());
        sql("insert into t_pur_checkentry2 (fentryid, fid, famount, fprice) values (10, 1, 100, 12.5)");

        assertTrue(DataUpgradePluginUtils.upgradeActcheckpriceOrAmount("pur", new StringBuilder(), null));

        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) one("select factcheckprice from t_pur_checkentry2")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) one("select factcheckamount from t_pur_checkentry2")));
    }

    /**
     * A check is pushed to an invoice through the conversion service so that the row link exists.
     * The raw invoice row with that id then gets the source check's number, while row 1, which has
     * no such link, stays null.
     */
    @Test
    void invoiceRowsGetNumberOfTheirSourceCheck() {
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("pur_check");
        check.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{check});
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pur_check");
        args.setTargetEntityNumber("scp_invoice");
        ListSelectedRow selected = new ListSelectedRow(check.getPkValue());
        selected.setEntryEntityKey("billentry");
        selected.setEntryPrimaryKeyValue(check.getDynamicObjectCollection("billentry").get(0).getPkValue());
        args.setSelectedRows(Collections.singletonList(selected));
        DynamicObject invoice = ConvertServiceHelper.push(args).getTargetDataObjects().get(0);
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        Object rowId = invoice.getDynamicObjectCollection("billentry").get(0).getPkValue();
        sql("insert into t_pur_check (fid, fbillno) values (?, 'CK-001')", check.getPkValue());
        sql("insert into t_pur_invoice (fid) values (?)", invoice.getPkValue());
        sql("insert into t_pur_invoicentry2_a values (?, null), (1, null)", rowId);

        assertTrue(DataUpgradePluginUtils.updateInvoiceCheckNo("pur", new StringBuilder(), null));

        assertEquals("CK-001", one("select fcheckbillno from t_pur_invoicentry2_a where fentryid = " + rowId));
        assertEquals(null, one("select fcheckbillno from t_pur_invoicentry2_a where fentryid = 1"));
    }

    /**
     * Invoice 1 is expected to get invoice type 31, currency 7, org 100's zh_CN name as receiving
     * company and partner 200's name as invoicing company. Invoice 2 has no matching names and
     * gets a single space.
     */
    @Test
    void invoiceTypeCurrencyAndCompanyNames() {
        sql("insert into t_bd_invoicetype values (31, '3'), (32, '1')");
        sql("insert into t_pur_invoice values (1, 100, 200, 7), (2, 101, 201, 8)");
        sql("insert into t_org_org_l values ('o1', 100, 'zh_CN', '总公司'), ('o2', 100, 'en_US', 'HQ')");
        sql("insert into t_bd_bizpartner_l values ('p1', 200, 'zh_CN', '供应商甲')");
        sql("insert into t_pur_invoicedetail (fid) values (1), (2)");

        assertTrue(DataUpgradePluginUtils.updateInvoiceInvoiceType("pur", new StringBuilder()));

        assertEquals(31L, one("select finvoicetypeid from t_pur_invoicedetail where fid = 1"));
        assertEquals(7L, one("select fcurrencyid from t_pur_invoicedetail where fid = 1"));
        assertEquals("总公司", one("select freccompany from t_pur_invoicedetail where fid = 1"));
        assertEquals("供应商甲", one("select finvcompany from t_pur_invoicedetail where fid = 1"));
        assertEquals(" ", one("select freccompany from t_pur_invoicedetail where fid = 2"));
    }
}
