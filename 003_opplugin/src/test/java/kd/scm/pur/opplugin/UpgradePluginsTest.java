/*
 * Runs upgrade plug-ins directly against the pur database route and checks the rows they leave.
 * Before each test, clean deletes every table in TABLES and clears DataStore. Each test inserts
 * rows with plain SQL, calls beforeExecuteSqlWithResult through run and reads single values back
 * with one. configureCosmic saves an enabled CQSCM pbd_apiconfig plus the business type and line
 * type rows that the receipt and return upgrades fill in. A failure shows either as a thrown
 * KDBizException or as an unsuccessful result, depending on the plug-in.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.opplugin.upgrade.PurReceiptLineTypeBussiTypeUpgradePluginImpl;
import kd.scm.pur.opplugin.upgrade.PurReturnLineTypeBussiTypeUpgradePluginImpl;
import kd.scm.pur.opplugin.upgrade.PurStockListUpgradePluginImpl;
import kd.scm.pur.opplugin.upgrade.PurSupOrdChangeEntryIdUpgradePluginImpl;

class UpgradePluginsTest {
    private static final DBRoute PUR = DBRoute.of("pur");
    /**
     * Every table any test writes to; clean deletes them all so rows from one test do not reach
     * the next.
     */
    private static final String[] TABLES = {"t_pur_supplierstock", "t_pur_receipt", "t_pur_receiptentry",
            "t_pur_return", "t_pur_returnentry", "t_bd_biztype", "t_bd_linetype", "t_pur_ordchange_a",
            "t_pur_ordchangentry_a", "t_pur_orderentry_a", "t_pur_check", "t_pur_checkentry2", "t_pur_extdata",
            "t_pur_extdata_l", "t_bas_assistantdataentry", "t_bas_assistantdataentry_l", "t_pur_evagrade",
            "t_pur_evagrade_l", "t_bd_evagrade", "t_bd_evagrade_l"};

    @BeforeEach
    void clean() {
        DataStore.clear();
        for (String table : TABLES) {
            sql("delete from " + table);
        }
    }

    /**
     * Extra arguments go to DB.execute as statement parameters.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(PUR, sql, params);
    }

    /**
     * Returns the first column of the first row only, so callers select by key or with count(*);
     * try-with-resources closes the DataSet.
     */
    private static Object one(String sql) {
        try (DataSet ds = DB.queryDataSet("test", PUR, sql)) {
            return ds.next().get(0);
        }
    }

    /**
     * Every plug-in gets the same version, route and file arguments; the tests vary only the table
     * rows.
     */
    private static UpgradeResult run(IUpgradeService plugin) {
        return plugin.beforeExecuteSqlWithResult("1.0", "1", "pur", "upgrade.sql");
    }

    /**
     * Business types 11 ('110') and 12 ('1101') and line type 21 ('010') are the ids the receipt
     * and return checks expect the upgrades to write.
     */
    private static void configureCosmic() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_apiconfig");
        config.set("number", "CQSCM");
        config.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{config});
        sql("insert into t_bd_biztype values (11, '110'), (12, '1101')");
        sql("insert into t_bd_linetype values (21, '010')");
    }

    /**
     * Orgs stored as null or 0 get the root org's id, while 77 stays. The log starts with 获取总数据量2,
     * the count of the two rows to upgrade.
     */
    @Test
    void stockListGetsRootOrg() {
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[]{root});
        // child is given root as its parent, so root is the org without a parent and the one the
        // plug-in is expected to write.
        child.set("parent", root);
        SaveServiceHelper.save(new DynamicObject[]{child});
        sql("insert into t_pur_supplierstock values (1, null), (2, 0), (3, 77)");

        UpgradeResult result = run(new PurStockListUpgradePluginImpl());

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().startsWith("获取总数据量2"), result.getLog());
        assertEquals(root.getPkValue(), one("select forgid from t_pur_supplierstock where fid = 1"));
        assertEquals(root.getPkValue(), one("select forgid from t_pur_supplierstock where fid = 2"));
        assertEquals(77L, one("select forgid from t_pur_supplierstock where fid = 3"));
    }

    /**
     * Receipt 1 ('0', null) gets business type 11, receipt 2 ('1', 0) gets 12, and receipt 3 keeps
     * its 99. Entry 10 without a line type gets 21, and entry 11 keeps 5.
     */
    @Test
    void receiptGetsBizTypeAndLineType() {
        configureCosmic();
        sql("insert into t_pur_receipt values (1, '0', null), (2, '1', 0), (3, '0', 99)");
        sql("insert into t_pur_receiptentry (fentryid, fid, flinetypeid) values (10, 1, null), (11, 3, 5)");

        UpgradeResult result = run(new PurReceiptLineTypeBussiTypeUpgradePluginImpl());

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().endsWith("旧数据升级执行完毕。"), result.getLog());
        assertEquals(11L, one("select fbusinesstypeid from t_pur_receipt where fid = 1"));
        assertEquals(12L, one("select fbusinesstypeid from t_pur_receipt where fid = 2"));
        assertEquals(99L, one("select fbusinesstypeid from t_pur_receipt where fid = 3"));
        assertEquals(21L, one("select flinetypeid from t_pur_receiptentry where fentryid = 10"));
        assertEquals(5L, one("select flinetypeid from t_pur_receiptentry where fentryid = 11"));
    }

    /**
     * Without the CQSCM config the plug-in succeeds, logs that it skips and leaves fbusinesstypeid
     * null. After configureCosmic, the same return gets business type 12 and its entry gets line
     * type 21.
     */
    @Test
    void returnGetsBizTypeAndLineTypeOnlyForCosmic() {
        sql("insert into t_pur_return values (1, null)");
        sql("insert into t_pur_returnentry (fentryid, fid) values (10, 1)");

        UpgradeResult skipped = run(new PurReturnLineTypeBussiTypeUpgradePluginImpl());
        assertTrue(skipped.isSuccess());
        assertEquals("只升级星瀚，EAS和星空不升级。", skipped.getLog());
        assertNull(one("select fbusinesstypeid from t_pur_return where fid = 1"));

        configureCosmic();
        assertTrue(run(new PurReturnLineTypeBussiTypeUpgradePluginImpl()).isSuccess());
        assertEquals(12L, one("select fbusinesstypeid from t_pur_return where fid = 1"));
        assertEquals(21L, one("select flinetypeid from t_pur_returnentry where fentryid = 10"));
    }

    /**
     * Change 1 has forigin '1' and no order. Its entry's 9001 is looked up in t_pur_orderentry_a,
     * which gives order 700 and entry 7001. Change 2 has forigin '0' and keeps order 500 and entry
     * 9002.
     */
    @Test
    void ordChangeEntriesPointToOwnOrder() {
        sql("insert into t_pur_ordchange_a (fid, forigin, fpobillid) values (1, '1', null), (2, '0', 500)");
        sql("insert into t_pur_ordchangentry_a values (100, 1, 9001), (101, 2, 9002)");
        sql("insert into t_pur_orderentry_a values (9001, 800, 700, 7001), (9002, 800, 700, 7002)");

        UpgradeResult result = run(new PurSupOrdChangeEntryIdUpgradePluginImpl());

        assertTrue(result.isSuccess());
        assertEquals("执行订单变更单分录id结束", result.getLog());
        assertEquals(700L, one("select fpobillid from t_pur_ordchange_a where fid = 1"));
        assertEquals(7001L, one("select fpoentryid from t_pur_ordchangentry_a where fentryid = 100"));
        assertEquals(500L, one("select fpobillid from t_pur_ordchange_a where fid = 2"));
        assertEquals(9002L, one("select fpoentryid from t_pur_ordchangentry_a where fentryid = 101"));
    }

    /**
     * A null entry reference leaves the id list empty, so the generated statement contains
     * fentryid in () and fails. The plug-in is expected to throw KDBizException carrying that
     * text.
     */
    @Test
    void failingStatementThrowsBizException() {
        sql("insert into t_pur_ordchange_a (fid, forigin) values (1, '1')");
        sql("insert into t_pur_ordchangentry_a values (100, 1, null)");

        KDBizException e = assertThrows(KDBizException.class, () -> run(new PurSupOrdChangeEntryIdUpgradePluginImpl()));
        assertTrue(e.getMessage().contains("fentryid in ()"), e.getMessage());
    }

    /**
     * Check 1 gets 1.5 + 2.5 = 4 and check 2 gets 3. Check 3 has no entries and keeps its 5.
     */
    @Test
    void checkSumTaxIsSumOfEntryTax() {
        sql("insert into t_pur_check (fid, fsumtax) values (1, 0), (2, 0), (3, 5)");
        sql("insert into t_pur_checkentry2 (fentryid, fid, ftax) values (10, 1, 1.5), (11, 1, 2.5), (12, 2, 3)");

        UpgradeResult result = run(new PurSumTaxUpgradePlugin());

        assertTrue(result.isSuccess());
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) one("select fsumtax from t_pur_check where fid = 1")));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) one("select fsumtax from t_pur_check where fid = 2")));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) one("select fsumtax from t_pur_check where fid = 3")));
    }

    /**
     * Only ext data in group 725979760789990400 is copied, so X in group 1 is left out. E01
     * arrives as entry 1 with locale row l1, and E02 already exists as entry 2, which gives a
     * count of 2. Grades work the same way: A arrives as grade 5 with locale g5 and B is already
     * there.
     */
    @Test
    void evaTypesAndGradesCopiedOnce() {
        sql("insert into t_pur_extdata (fid, fgroupid, fnumber, fenable, fname) values"
                + " (1, 725979760789990400, 'E01', '1', '质量'), (2, 725979760789990400, 'E02', '1', '交期'), (3, 1, 'X', '1', 'x')");
        sql("insert into t_pur_extdata_l (fpkid, fid, flocaleid, fname) values ('l1', 1, 'zh_CN', '质量'), ('l2', 2, 'zh_CN', '交期')");
        sql("insert into t_bas_assistantdataentry (fentryid, fnumber) values (2, 'E02')");
        sql("insert into t_pur_evagrade (fid, fnumber, fname, fevatypeid) values (5, 'A', '优', 1), (6, 'B', '良', 1)");
        sql("insert into t_pur_evagrade_l (fpkid, fid, flocaleid, fname) values ('g5', 5, 'zh_CN', '优'), ('g6', 6, 'zh_CN', '良')");
        sql("insert into t_bd_evagrade (fid, fnumber) values (6, 'B')");

        UpgradeResult result = run(new PurSupEvatypeUpgradePlugin());

        assertTrue(result.isSuccess());
        assertEquals("质量", one("select ffullname from t_bas_assistantdataentry where fentryid = 1"));
        assertEquals(2L, one("select count(*) from t_bas_assistantdataentry"));
        assertEquals("l1", one("select fpkid from t_bas_assistantdataentry_l"));
        assertEquals("优", one("select fname from t_bd_evagrade where fid = 5"));
        assertEquals(2L, one("select count(*) from t_bd_evagrade"));
        assertEquals("g5", one("select fpkid from t_bd_evagrade_l"));
    }

    /**
     * Locale row l1 already exists in t_bas_assistantdataentry_l, so copying it fails. The result
     * then reports failure, although the entry row itself was inserted and the count is 1.
     */
    @Test
    void failingInsertReportedAsNotSuccessful() {
        sql("insert into t_pur_extdata (fid, fgroupid, fnumber) values (1, 725979760789990400, 'E01')");
        sql("insert into t_pur_extdata_l (fpkid, fid, flocaleid, fname) values ('l1', 1, 'zh_CN', '质量')");
        sql("insert into t_bas_assistantdataentry_l (fpkid, fentryid) values ('l1', 1)");

        UpgradeResult result = run(new PurSupEvatypeUpgradePlugin());

        assertFalse(result.isSuccess());
        assertEquals(1L, one("select count(*) from t_bas_assistantdataentry"));
    }
}
