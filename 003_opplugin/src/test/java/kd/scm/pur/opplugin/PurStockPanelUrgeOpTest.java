/*
 * Tests the urge operation on a purchase order. setUp clears the store, removes the
 * userStockUrgeLimit entry from the scm-pur AppCache, sets current user 7 and saves one order.
 * Urge is expected to record each user's urged bills in that cache entry. A second urge of the
 * same bill by the same user is refused, while another user may still urge it.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PurStockPanelUrgeOpTest {

    private Object orderId;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // The app cache is not emptied by DataStore.clear(), so without this an urge left from an
        // earlier test would make the first urge here fail.
        AppCache.get("scm-pur").remove("userStockUrgeLimit");
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(7L);
        RequestContext.set(ctx);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-1");
        SaveServiceHelper.save(new DynamicObject[] {order});
        orderId = order.getPkValue();
    }

    private OperationResult urge() {
        return OperationServiceHelper.executeOperate("urge", "pur_order", new Object[] {orderId});
    }

    @Test
    void urgeRecordsTheUserAndBillInTheAppCache() {
        OperationResult result = urge();

        assertTrue(result.isSuccess());
        // The entry is a map keyed by user id as a string, whose inner map is keyed by the order
        // id as a string.
        HashMap<?, ?> limits = AppCache.get("scm-pur").get("userStockUrgeLimit", HashMap.class);
        assertNotNull(((java.util.Map<?, ?>) limits.get("7")).get(String.valueOf(orderId)));
    }

    @Test
    void secondUrgeBySameUserIsRefusedButAnotherUserMayUrge() {
        urge();

        OperationResult again = urge();
        assertFalse(again.isSuccess());
        assertTrue(again.getSuccessPkIds().isEmpty());
        // A refused urge yields exactly one validation error and no successful primary keys.
        assertEquals(1, again.getValidateResult().getAllErrorInfo().size());

        RequestContext.get().setCurrUserId(8L);
        assertTrue(urge().isSuccess());
    }
}
