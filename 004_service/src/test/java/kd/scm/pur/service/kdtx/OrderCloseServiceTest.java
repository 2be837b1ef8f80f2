/*
 * Runs the distributed-transaction OrderCloseService on one audited purchase order and checks what
 * it writes from an ERP close message: header status, closer, close date and the status of each
 * row. The order is found through the ERP bill id E1 that its rows carry in pobillid.
 */
package kd.scm.pur.service.kdtx;

import static kd.scm.pur.service.StoredBills.load;
import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.param;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DataStore;
import kd.scm.pur.servicehelper.ServiceFactory;

class OrderCloseServiceTest {

    @Test
    void closesTheOrderAndItsRowsAsTheErpSays() throws Exception {
        DataStore.clear();
        DynamicObject order = obj("pur_order", "billstatus", "C");
        row(order, "materialentry", "pobillid", "E1", "poentryid", "E1-1", "entrystatus", "A");
        row(order, "materialentry", "pobillid", "E1", "poentryid", "E1-2", "entrystatus", "B");
        save(order);
        // Header values apply to the bill, and each key named after an entry id sets that row:
        // E1-1 with 0 goes from A to B with closer 7, and E1-2 with 1 goes from B back to A with
        // no close date.
        Map<String, Object> erpOrder = Map.of("closeStatus", "0", "alertDate", "2024-05-06 07:08:09", "closer", "7",
                "E1-1", "0", "E1-2", "1");

        BaseECService service = (BaseECService) ServiceFactory.getService("OrderCloseService");
        CommonDtxResponse response = (CommonDtxResponse) service.execute(param("E1", erpOrder));

        assertEquals(Boolean.TRUE, response.get("success"));
        DynamicObject closed = load(order);
        // closeStatus 0 takes the bill from C to D, and the closer text 7 is stored as the id 7.
        assertEquals("D", closed.getString("billstatus"));
        assertEquals(7L, closed.getLong("closer_id"));
        // alertDate is parsed with the pattern yyyy-MM-dd HH:mm:ss into closedate.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09"), closed.getDate("closedate"));
        DynamicObject row1 = closed.getDynamicObjectCollection("materialentry").get(0);
        DynamicObject row2 = closed.getDynamicObjectCollection("materialentry").get(1);
        assertEquals("B", row1.getString("entrystatus"));
        assertEquals(7L, row1.getLong("rowcloser_id"));
        assertEquals("A", row2.getString("entrystatus"));
        assertNull(row2.getDate("rowclosedate"));
    }
}
