/*
 * Checks that unAuditAndDeleteBill, given correction-and-prevention bill ids, deletes the linked
 * quality rectification bills that are still pending. Bills the supplier has fed back on are kept
 * and reported in a message. The service returns the source ids it cleared.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

class PurqualityrectificServiceTest {

    /**
     * Stores an audited rectification bill numbered QR-<sourceId> whose link field points back to
     * the source bill; the test below uses icaStatus A as pending and C as fed back.
     */
    private static DynamicObject rectific(Long sourceId, String icaStatus) {
        return save(obj("pur_qualityrectific", "billstatus", "C", "billno", "QR-" + sourceId, "icastatus", icaStatus,
                "pcastatus", "A", "verifystatus", "D", "cancelstatus", "A",
                ConvertServiceHelper.LINK, "qcqi_correctandprevent|" + sourceId + "||"));
    }

    @Test
    void deletesPendingRectificationsAndKeepsTheOnesFedBack() {
        // There is no @BeforeEach here, so the store is cleared inside the test.
        DataStore.clear();
        Long[] sources = new Long[3];
        for (int i = 0; i < 3; i++) {
            sources[i] = (Long) save(obj("qcqi_correctandprevent")).getPkValue();
        }
        DynamicObject pending = rectific(sources[0], "A");
        DynamicObject fedBack = rectific(sources[1], "C");

        // The Long[] is wrapped in an Object[] so it reaches the service as one argument instead
        // of being spread out by the varargs call.
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("scm", "pur", "PurqualityrectificService",
                "unAuditAndDeleteBill", new Object[] {sources});

        // The expected ids are source 2 (no rectification) and then source 0 (its pending bill
        // deleted); source 1 is left out because its bill was fed back.
        assertEquals(List.of(sources[2], sources[0]), result.get("ids"));
        // The message names the fed-back bill by its billno and ends with the platform line
        // separator.
        assertEquals("质量整改单QR-" + sources[1] + "供应商已反馈，不允许删除。" + System.lineSeparator(), result.get("message"));
        assertFalse(QueryServiceHelper.exists("pur_qualityrectific", pending.getPkValue()));
        assertTrue(QueryServiceHelper.exists("pur_qualityrectific", fedBack.getPkValue()));
    }
}
