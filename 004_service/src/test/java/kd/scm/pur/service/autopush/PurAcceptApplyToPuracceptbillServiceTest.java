/*
 * Tests the service that turns purchase order rows into acceptance bills, using the parameters a
 * delivery bill's confirm plugin builds. It also removes those bills again from the unconfirm
 * plugin's parameters. setUp stores one order with one row and a delivery bill with two rows, both
 * pointing at that order row with quantity 3. Tests that push call rule() first, and results come
 * back as a map holding succed and message.
 */
package kd.scm.pur.service.autopush;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PurAcceptApplyToPuracceptbillServiceTest {
    /** Plays a save check of the acceptance bill: a bill with a row of quantity 0 is refused. */
    public static class QtyCheck extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    // qty is compared as text, so only a value that reads exactly 0 cancels. The
                    // loop keeps going after a match, and a later zero row only sets the same
                    // message again.
                    if ("0".equals(row.getString("qty"))) {
                        e.setCancel(true);
                        e.setCancelMessage("qty is 0");
                    }
                }
            }
        }
    }

    /**
     * The order and order row keys are read back after setUp saves the order, so the generated ids
     * are known.
     */
    private long poBillId;
    private long poEntryId;
    /**
     * This is the delivery bill as returned by DataStore.save; its row ids are what soubillentryid
     * must hold.
     */
    private DynamicObject salout;

    static DynamicObject save(DynamicObject obj) {
        // Returns the object DataStore hands back, which is the single element of the returned
        // array.
        return DataStore.save(new DynamicObject[] {obj})[0];
    }

    static Map<String, Object> invoke(String method, Map<String, Object> paramMap) {
        return DispatchServiceHelper.invokeBizService("scm", "pur", "IPurAcceptApplyToPuracceptbillService", method,
                paramMap);
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        order.set("billno", "PO-1");
        order.getDynamicObjectCollection("billentry").addNew().set("material", "M1");
        save(order);
        poBillId = order.getLong("id");
        poEntryId = order.getDynamicObjectCollection("billentry").get(0).getLong("id");
        salout = save(PurAutoAcceptApplyTest.saloutStock("pur_saloutstock", poBillId, poEntryId, poEntryId));
    }

    private void rule() {
        // This stores a convert rule from pm_purorderbill to pm_puracceptbill;
        // refusedWithoutConvertRule shows that the push throws without it.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_convertrule");
        rule.set("sourceentitynumber", "pm_purorderbill");
        rule.set("targetentitynumber", "pm_puracceptbill");
        save(rule);
    }

    private Map<String, Object> confirmParam() {
        // Runs the confirm plugin on the delivery bill with data service id DS and takes the map
        // built for this bill, keyed by its id as a string. Each call builds a new map.
        return new PurAutoAcceptApplyConfirmPlugin().handle(new DynamicObject[] {salout}, "DS")
                .get(salout.getString("id")).getParamMap();
    }

    @Test
    void makesAndRemovesAcceptBillsByRow() {
        rule();
        Map<String, Object> result = invoke("acceptApplyToPuracceptbill", confirmParam());
        assertEquals(Boolean.TRUE, result.get("succed"));
        // Two delivery rows on the same order row give one acceptance bill with two rows, each
        // with qty 3 and each pointing at its delivery row in the same order.
        DynamicObject[] accepts = BusinessDataServiceHelper.load("pm_puracceptbill", "", null);
        assertEquals(1, accepts.length);
        List<DynamicObject> rows = accepts[0].getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        String billNo = accepts[0].getString("billno");
        // The delivery bill is reloaded because the service writes the acceptance bill number into
        // its stored rows.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(salout.getPkValue(), "pur_saloutstock");
        for (int i = 0; i < 2; i++) {
            DynamicObject saloutRow = stored.getDynamicObjectCollection("materialentry").get(i);
            assertEquals(saloutRow.getString("id"), rows.get(i).getString("soubillentryid"));
            assertEquals("3", rows.get(i).getString("qty"));
            assertEquals(billNo, saloutRow.getString("autorecbillno"));
        }
        // 删除验收单时清空送货单（协同侧同一张单）上的自动验收单号
        Map<String, Object> delParam = new PurAutoAcceptApplyUncomfirmPlugin().handle(new DynamicObject[] {stored}, "DS")
                .get(stored.getString("id")).getParamMap();
        // The delete parameters come from the reloaded bill, which carries autorecbillno. After
        // deletion no acceptance bill remains and every row's number is an empty string.
        assertEquals(Boolean.TRUE, invoke("acceptApplyDelPuracceptbill", delParam).get("succed"));
        assertEquals(0, BusinessDataServiceHelper.load("pm_puracceptbill", "", null).length);
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(salout.getPkValue(), "pur_saloutstock")
                .getDynamicObjectCollection("materialentry")) {
            assertEquals("", row.getString("autorecbillno"));
        }
    }

    @Test
    void splitByBillKeepsOneRowPerOrderRow() {
        rule();
        String saloutEntryId = salout.getDynamicObjectCollection("materialentry").get(0).getString("id");
        // Edits go to a copy of the plugin's map. Removing rowSalOutInfoMap and supplying
        // salOutInfoMap switches to one row per order row. Keys are a field name, an underscore
        // and the order row id.
        Map<String, Object> param = new HashMap<>(confirmParam());
        param.remove("rowSalOutInfoMap");
        param.put("salOutInfoMap", Map.of("qty_" + poEntryId, "6", "soubillentryid_" + poEntryId, saloutEntryId));
        param.put("salOutEntryIds", Set.of(saloutEntryId));
        invoke("acceptApplyToPuracceptbill", param);
        List<DynamicObject> rows = BusinessDataServiceHelper.load("pm_puracceptbill", "", null)[0]
                .getDynamicObjectCollection("billentry");
        // The expected result is one row whose qty 6 comes from salOutInfoMap rather than from the
        // delivery rows' 3.
        assertEquals(1, rows.size());
        assertEquals("6", rows.get(0).getString("qty"));
    }

    @Test
    void failedPushIsReported() {
        rule();
        // A first successful push stores an acceptance bill and writes its number onto the
        // delivery rows.
        assertEquals(Boolean.TRUE, invoke("acceptApplyToPuracceptbill", confirmParam()).get("succed"));
        String saloutEntryId = salout.getDynamicObjectCollection("materialentry").get(0).getString("id");
        Map<String, Object> param = new HashMap<>(confirmParam());
        // The single row carries qty "0", the value QtyCheck refuses.
        param.put("rowSalOutInfoMap", new LinkedHashMap<>(Map.of(String.valueOf(poEntryId),
                List.of(Map.of("qty_" + poEntryId, "0", "soubillentryid_" + poEntryId, saloutEntryId)))));
        // 下推被拒：失败信息不被已有验收单号替换
        Map<String, Object> result = invoke("acceptApplyToPuracceptbill", param);
        assertEquals(Boolean.FALSE, result.get("succed"));
        // The message must carry the save check's own text.
        assertTrue(result.get("message").toString().contains("qty is 0"));
        // 按行拆单失败、按单下推成功：仍报失败
        param.put("salOutInfoMap", Map.of("qty_" + poEntryId, "6", "soubillentryid_" + poEntryId, saloutEntryId));
        result = invoke("acceptApplyToPuracceptbill", param);
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertTrue(result.get("message").toString().contains("qty is 0"));
    }

    @Test
    void refusedWithoutConvertRule() {
        // No rule is stored in this test, so the push throws and nothing is saved; the expected
        // text says that no convert rule is available.
        KDException e = assertThrows(KDException.class, () -> invoke("acceptApplyToPuracceptbill", confirmParam()));
        assertTrue(e.getMessage().contains("无可用的转换规则"));
        assertEquals(0, BusinessDataServiceHelper.load("pm_puracceptbill", "", null).length);
    }
}
