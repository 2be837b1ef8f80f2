/*
 * Tests the supplier collaboration helper: creating and disabling collaboration info, the tasks
 * that do this in bulk, bill task logging, the available orgs and suppliers, and stored
 * parameters. setUp clears the store and installs a request context for user 7, whose id the tests
 * expect as log creator and in user permissions. Several tests take a supplier lock through
 * getUnLockSupplierIds and clear it at the end.
 */
package kd.scm.pur.business.suppliercoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.suppliercoll.jointbill.PurInitJointDataServiceHelper;

class PurSupplierCollInitiateHelperTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(7L);
        RequestContext.set(ctx);
    }

    /**
     * values holds field and value pairs, so an odd count fails at values[i + 1] and a non-String
     * key fails the cast; the object is saved and returned.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Finds a supplier's collaboration info, or null when none exists.
     */
    private static DynamicObject collInfo(long supplierId) {
        return BusinessDataServiceHelper.loadSingle("pur_suppliercollinfo", "",
                new QFilter("supplier.id", "=", supplierId).toArray());
    }

    @Test
    void insertThenUpdateReleasesLocks() {
        save("bd_supplier", "id", 1L);
        Map<String, String> param = new HashMap<>();
        // Only supplier 1 is saved, so 1 maps to true and the unknown 9 to false; with an empty
        // param map the source becomes "process".
        assertEquals(Map.of(1L, true, 9L, false), PurSupplierCollInitiateHelper.insertSupplierColl(Arrays.asList(1L, 9L), param));
        assertTrue(collInfo(1L).getBoolean("enable"));
        assertEquals("process", collInfo(1L).getString("processsource"));

        // The first call returns 1 and is treated as taking its lock. The update is expected to
        // disable the info, keep the source, set the disable time and release the lock, so the
        // later call returns 1 again.
        assertEquals(List.of(1L), List.copyOf(PurSupplierCollInitiateHelper.getUnLockSupplierIds(List.of(1L))));
        assertEquals(Map.of(1L, true), PurSupplierCollInitiateHelper.updateSupplierColl(Map.of(1L, false), new HashMap<>()));
        assertFalse(collInfo(1L).getBoolean("enable"));
        assertEquals("process", collInfo(1L).getString("processsource"));
        assertNotNull(collInfo(1L).getDate("disabletime"));
        // the lock was released by the update
        assertEquals(1, PurSupplierCollInitiateHelper.getUnLockSupplierIds(List.of(1L)).size());
        // Cleared so the test leaves no lock behind.
        PurSupplierCollInitiateHelper.clearSupplierLock(List.of(1L));
    }

    @Test
    void initializeTaskLeavesLockedSupplierOut() {
        // Suppliers 1 and 2 are flagged for collaboration and 3 is not; locking 2 before the
        // dispatch keeps it out of the task.
        save("bd_supplier", "id", 1L, "issuppcolla", true);
        save("bd_supplier", "id", 2L, "issuppcolla", true);
        save("bd_supplier", "id", 3L, "issuppcolla", false);
        assertTrue(PurSupplierCollInitiateHelper.verifyNeedInitialize());
        PurSupplierCollInitiateHelper.getUnLockSupplierIds(List.of(2L));
        try {
            assertNotNull(PurSupplierCollInitiateHelper.dispatchInitializeSupplierCollTask());
        } finally {
            // The lock on 2 is cleared even when the dispatch fails.
            PurSupplierCollInitiateHelper.clearSupplierLock(List.of(2L));
        }
        // Only supplier 1 gets info, with source "initialize", and afterwards no initialization is
        // needed any more.
        assertEquals("initialize", collInfo(1L).getString("processsource"));
        assertNull(collInfo(2L));
        assertNull(collInfo(3L));
        assertFalse(PurSupplierCollInitiateHelper.verifyNeedInitialize());
    }

    @Test
    void updateTaskDisablesCollaboration() {
        save("bd_supplier", "id", 1L);
        PurSupplierCollInitiateHelper.insertSupplierColl(List.of(1L), new HashMap<>());
        PurSupplierCollInitiateHelper.getUnLockSupplierIds(List.of(1L));
        // The source comes from the given map; the task is expected to disable supplier 1 and
        // release its lock, so the next call returns it again.
        PurSupplierCollInitiateHelper.dispatchUpdateSupplierCollTask(Map.of(1L, false), Map.of("processsource", "update"));
        assertFalse(collInfo(1L).getBoolean("enable"));
        assertEquals("update", collInfo(1L).getString("processsource"));
        assertEquals(1, PurSupplierCollInitiateHelper.getUnLockSupplierIds(List.of(1L)).size());
        PurSupplierCollInitiateHelper.clearSupplierLock(List.of(1L));
    }

    /** One id a kind: order, order change, acceptance, receipt, in-stock. */
    private static Map<String, java.util.Collection<String>> billMap(Object... ids) {
        List<String> kinds = List.of(PurSupplierCollInitiateHelper.ORDERBILLIDS, PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS,
                PurSupplierCollInitiateHelper.ACCEPTBILLIDS, PurSupplierCollInitiateHelper.RECEIPTBILLIDS,
                PurSupplierCollInitiateHelper.INBILLBILLIDS);
        Map<String, java.util.Collection<String>> bills = new HashMap<>();
        // Ids go to the kinds in the listed order and later kinds get empty lists, so billMap(x)
        // puts String.valueOf(x) under the order kind only.
        for (int i = 0; i < kinds.size(); i++) {
            bills.put(kinds.get(i), i < ids.length ? List.of(String.valueOf(ids[i])) : List.of());
        }
        return bills;
    }

    /**
     * Reads the result column of a log row; tests call it when only one log row exists.
     */
    private static String logResult() {
        return QueryServiceHelper.queryOne("sc_datahandlelog", "result", null).getString("result");
    }

    @Test
    void executeBillTaskLogsBillNumbers() {
        DynamicObject order = save("pm_purorderbill", "billno", "PO-001");
        // Channel "cosmic" and batch size "50" go into the config; the log is expected to hold the
        // bill number, the order id and creator 7.
        PurSupplierCollInitiateHelper.dispatchExecuteBillTask(billMap(order.getPkValue()),
                Map.of(PurSupplierCollInitiateHelper.EXECUTECHANNEL, "cosmic", PurSupplierCollInitiateHelper.BATCHSIZE, "50"));
        DynamicObject log = QueryServiceHelper.queryOne("sc_datahandlelog", "config,params,result,creator", null);
        assertTrue(log.getString("result").contains("PO-001"));
        assertTrue(log.getString("config").contains("50"));
        assertTrue(log.getString("params").contains(String.valueOf(order.getPkValue())));
        assertEquals(7L, log.getLong("creator"));
    }

    @Test
    void initJointBillLogsEachKindOfBillAndMissingOnes() {
        List<String> entities = List.of("pm_purorderbill", "pm_xpurorderbill", "pm_puracceptbill", "im_purreceivebill",
                "im_purinbill");
        // The entities follow billMap's kind order, so each bill id lands under its own kind, with
        // bill numbers such as PM_PURORDERBILL-1.
        Object[] ids = entities.stream().map(e -> save(e, "billno", e.toUpperCase() + "-1").getPkValue()).toArray();
        Map<String, java.util.Collection<String>> bills = billMap(ids);
        // Adds an id that no bill has; the test expects it reported in errorMessage while all five
        // bills still appear in successMessage.
        bills.put(PurSupplierCollInitiateHelper.INBILLBILLIDS, List.of(String.valueOf(ids[4]), "404"));
        PurInitJointDataServiceHelper.executeInitJointBill("cosmic", bills, 10);
        // The log result is stored as JSON.
        Map<?, ?> result = SerializationUtils.fromJsonString(logResult(), Map.class);
        for (String entity : entities) {
            assertTrue(String.valueOf(result.get("successMessage")).contains(entity.toUpperCase() + "-1"), entity);
        }
        assertTrue(String.valueOf(result.get("errorMessage")).contains("data not found: 404"));
        // 缺少单据类型时初始化失败，调用方得知
        assertThrows(NullPointerException.class, () -> PurInitJointDataServiceHelper.executeInitJointBill("cosmic", new HashMap<>(), 10));
    }

    @Test
    void availableOrgsAndSuppliers() {
        // User 7 has permission on org2 only, so of the three orgs only org2 is expected back.
        DynamicObject org1 = save("bos_org", "orgviews", "01,02,15");
        DynamicObject org2 = save("bos_org", "orgviews", "02,15");
        save("bos_org", "orgviews", "02");
        save("perm_userperm", "user", 7L, "dimtype", "bos_org", "dimobj", org2.getPkValue());
        assertEquals(Set.of(org2.getPkValue()), new HashSet<>(PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits()));

        // Supplier data is controlled through a view schema with tree type "16", with org1 at
        // level 1 and org2 below it, both control units. Only the supplier created by org2, where
        // user 7 has permission, is expected from the filter.
        DynamicObject view = save("bos_org_viewschema", "treetype", "16");
        save("bd_basedatactrl", "entity", "bd_supplier", "ctrlview", view);
        save("bos_org_structure", "view", view, "org", org1, "isctrlunit", true, "level", 1);
        save("bos_org_structure", "view", view, "org", org2, "isctrlunit", true, "level", 2, "parent", org1);
        DynamicObject own = save("bd_supplier", "createorg", org2);
        save("bd_supplier", "createorg", org1);
        QFilter filter = PurSupplierCollInitiateHelper.assembleAvailableSupplierQFilter();
        assertEquals(List.of(own.getPkValue()), Arrays.asList(BusinessDataServiceHelper.load("bd_supplier", "id",
                filter.toArray())).stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void twoControlOrgsUnderOneParentBothAvailable() {
        DynamicObject parent = save("bos_org", "orgviews", "01,02,15");
        DynamicObject view = save("bos_org_viewschema", "treetype", "16");
        save("bd_basedatactrl", "entity", "bd_supplier", "ctrlview", view);
        save("bos_org_structure", "view", view, "org", parent, "isctrlunit", true, "level", 1);
        Set<Object> suppliers = new HashSet<>();
        // Two permitted control orgs share one parent, and suppliers of both are expected; the
        // result is compared as a set because its order is not fixed.
        for (int i = 0; i < 2; i++) {
            DynamicObject org = save("bos_org", "orgviews", "02,15");
            save("perm_userperm", "user", 7L, "dimtype", "bos_org", "dimobj", org.getPkValue());
            save("bos_org_structure", "view", view, "org", org, "isctrlunit", true, "level", 2, "parent", parent);
            suppliers.add(save("bd_supplier", "createorg", org).getPkValue());
        }
        assertEquals(suppliers, new HashSet<>(Arrays.stream(BusinessDataServiceHelper.load("bd_supplier", "id",
                PurSupplierCollInitiateHelper.assembleAvailableSupplierQFilter().toArray())).map(DynamicObject::getPkValue).toList()));
    }

    @Test
    void closeInfoSwitchesLogAndParameters() {
        DynamicObject inColl = save("bd_supplier", "id", 1L);
        save("bd_supplier", "id", 2L);
        save("bd_supplier", "id", 3L);
        // Suppliers 1 and 3 get collaboration info; supplier 2 does not.
        PurSupplierCollInitiateHelper.insertSupplierColl(Arrays.asList(1L, 3L), new HashMap<>());
        save("pur_order", "billno", "CO-1", "supplier", inColl, "cfmstatus", "A");
        save("pur_order", "billno", "CO-2", "supplier", inColl, "cfmstatus", "B");
        // Supplier 1 has order CO-1 with cfmstatus "A" and CO-2 with "B". The result is expected
        // for 1 and 2 but not 3, with 1's text ending in CO-1.
        Map<Long, String> closeInfo = PurSupplierCollInitiateHelper.querySuppplierTryColseInfo(Arrays.asList(1L, 2L, 3L));
        assertEquals(Set.of(1L, 2L), closeInfo.keySet());
        assertTrue(closeInfo.get(1L).endsWith("CO-1"));
        // The inactive filter is expected to match both info rows, those of suppliers 1 and 3.
        assertEquals(2, QueryServiceHelper.query("pur_suppliercollinfo", "id",
                PurSupplierCollInitiateHelper.getSupplierInactiveCollMustQFilter().toArray()).size());

        // The first check returns true and the second false, so the first call holds the control;
        // it is removed afterwards.
        assertTrue(PurSupplierCollInitiateHelper.verifyInitializeButtonControl());
        assertFalse(PurSupplierCollInitiateHelper.verifyInitializeButtonControl());
        new PurSupplierCollInitializeHelper().removeInitializeButtonControl();

        PurSupplierCollInitiateHelper.storeInitiateSyncLog("t-1", "{}", "{}", "{\"ok\":1}");
        assertEquals("t-1", QueryServiceHelper.queryOne("sc_datahandlelog", "traceid", null).getString("traceid"));

        // With no parameters saved, the defaults are 100000 and 100; the saved "500" is then used,
        // while "many", not a number, leaves 100.
        assertEquals(100000, PurSupplierCollInitiateHelper.getMaxReturnData());
        assertEquals(100, PurSupplierCollInitiateHelper.getOpBatchCount());
        save("scm_param", "entity", "pur_order", "key", "maxreturndata", "value", "500");
        save("scm_param", "entity", "pur_order", "key", "opbatchcount", "value", "many");
        assertEquals(500, PurSupplierCollInitiateHelper.getMaxReturnData());
        assertEquals(100, PurSupplierCollInitiateHelper.getOpBatchCount());
    }
}
