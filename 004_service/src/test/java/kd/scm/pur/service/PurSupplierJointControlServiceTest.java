/*
 * Checks the supplier collaboration service, called by name through the dispatcher against an
 * in-memory store. Each test saves organisations, suppliers and collaboration records first. It
 * then calls querySupplierEnableColl or updateOrInsertSupplierColl and compares the returned map
 * of supplier id to flag. The store is emptied before each test, so ids such as 1, 2 and 10 can be
 * reused from test to test.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurSupplierJointControlServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Builds the entity from alternating name/value arguments, with names at even positions, and
     * saves it through SaveServiceHelper. An odd argument count throws
     * ArrayIndexOutOfBoundsException on the last name. It returns the same instance, so the result
     * can be passed on as a reference field such as createorg or supplier.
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
     * The result type is whatever the caller assigns it to, with no check, so a wrong expected
     * type only fails when the value is used.
     */
    private static <T> T invoke(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "pur", "IPurSupplierJointControlService", method, args);
    }

    @Test
    void querySupplierEnableColl() {
        DynamicObject org = save("bos_org", "id", 10L);
        // Supplier 1 is unflagged but has an enabled record dated one day (86400000 ms) before
        // billDate. Supplier 2 is flagged and made by org 10. Supplier 3 is made by org 10 but is
        // unflagged and has no record. The expected result is 1 true, 2 true, 3 false.
        DynamicObject withRecord = save("bd_supplier", "id", 1L, "issuppcolla", false);
        save("bd_supplier", "id", 2L, "issuppcolla", true, "createorg", org);
        save("bd_supplier", "id", 3L, "issuppcolla", false, "createorg", org);
        save("pur_suppliercollinfo", "supplier", withRecord, "enable", true,
                "enabletime", new Date(System.currentTimeMillis() - 86400000L));
        Map<String, String> param = new HashMap<>();
        // billDate is passed as text in this pattern, and mainOrgId is the stored org id 10 as a
        // string.
        param.put("billDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        param.put("mainOrgId", "10");
        Map<Long, Boolean> result = invoke("querySupplierEnableColl", List.of(1L, 2L, 3L), param);
        assertEquals(Map.of(1L, true, 2L, true, 3L, false), result);
    }

    @Test
    void disabledCollaborationAndMasterIdSupplier() {
        DynamicObject org = save("bos_org", "id", 10L);
        DynamicObject disabled = save("bd_supplier", "id", 1L, "issuppcolla", false);
        // The record was enabled two days ago and disabled one day ago with enable false, so
        // supplier 1 is expected to be false.
        save("pur_suppliercollinfo", "supplier", disabled, "enable", false,
                "enabletime", new Date(System.currentTimeMillis() - 2 * 86400000L),
                "disabletime", new Date(System.currentTimeMillis() - 86400000L));
        save("bd_supplier", "id", 2L, "issuppcolla", false);
        // Supplier 2 is unflagged, but supplier 5 is flagged and points to it through masterid, so
        // 2 must come back true; supplier 5 itself is not asked for.
        save("bd_supplier", "id", 5L, "issuppcolla", true, "masterid", 2L, "createorg", org);
        Map<String, String> param = new HashMap<>();
        param.put("mainOrgId", "10");
        // The first call has no billDate and the second adds one; both must give the same map.
        assertEquals(Map.of(1L, false, 2L, true), invoke("querySupplierEnableColl", List.of(1L, 2L), param));
        param.put("billDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        assertEquals(Map.of(1L, false, 2L, true), invoke("querySupplierEnableColl", List.of(1L, 2L), param));
    }

    @Test
    void updateOrInsertSupplierColl() {
        save("bd_supplier", "id", 1L);
        // Supplier 99 was never stored, so it maps to false and gets no record, while supplier 1
        // maps to true.
        Map<Long, Boolean> result = invoke("updateOrInsertSupplierColl", List.of(1L, 99L), new HashMap<String, String>());
        assertEquals(Map.of(1L, true, 99L, false), result);
        DynamicObject info = BusinessDataServiceHelper.loadSingle("pur_suppliercollinfo", "",
                new QFilter("supplier.id", "=", 1L).toArray());
        assertEquals("external", info.getString("processsource"));
        assertTrue(info.getBoolean("enable"));
        assertNotNull(info.getDate("enabletime"));
        // An empty id list is refused with a KDException rather than answered with an empty map.
        assertThrows(KDException.class, () -> invoke("updateOrInsertSupplierColl", List.of(), new HashMap<String, String>()));
    }
}
