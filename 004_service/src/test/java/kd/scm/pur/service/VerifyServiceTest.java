/*
 * Tests the verification service, which moves the unmatched quantity fields of collaboration
 * inbound and receipt bills as ERP rows are verified or unverified. Each collaboration bill is
 * stored with one row tied to an ERP im_purinbill row. The service is run either as a
 * BaseECService with a CommonParam or by name through the dispatcher. The stored row is then
 * reloaded to read unmatchqty and unmatchbaseqty. The store is emptied before each test.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.StoredBills.load;
import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.param;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pur.servicehelper.ServiceFactory;

class VerifyServiceTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /** A bill of the entity with one row of qty 10 / basic qty 100 still unmatched, from the source row. */
    private static DynamicObject stored(String entity, DynamicObject srcBill, DynamicObject srcRow) {
        // Both srcentryid and the link field name the ERP row srcRow; the link names im_purinbill
        // even when the bill is a receipt.
        DynamicObject bill = obj(entity);
        row(bill, "materialentry", "srcentryid", srcRow.getPkValue(), "qty", BigDecimal.TEN, "basicqty", new BigDecimal(100),
                "unmatchqty", BigDecimal.TEN, "unmatchbaseqty", new BigDecimal(100),
                ConvertServiceHelper.LINK, "im_purinbill|" + srcBill.getPkValue() + "|billentry|" + srcRow.getPkValue());
        return save(bill);
    }

    private static BigDecimal unmatched(DynamicObject bill, String field) {
        // Reads the first row of the stored copy, not the in-memory bill, because the service
        // writes to the store.
        return load(bill).getDynamicObjectCollection("materialentry").get(0).getBigDecimal(field);
    }

    private static Map<String, Object> verifyRow(String relation, DynamicObject erpBill, DynamicObject erpRow, int qty) {
        // verifybaseqty is always ten times verifyqty, matching the 1:10 ratio of the stored rows;
        // for example, qty 4 gives 40.
        return Map.of("verifyrelation", relation, "entity", "im_purinbill", "pk", erpBill.getPkValue(),
                "entrypk", erpRow.getPkValue(), "verifyqty", qty, "verifybaseqty", qty * 10);
    }

    @Test
    void verifyLowersAndUnverifyRestoresUnmatchedQtyOfCollaborationSuppliersOnly() {
        // This test enables the CQSCM config record, while the XK test enables XKSCM instead.
        save(obj("pbd_apiconfig", "number", "CQSCM", "enable", true));
        DynamicObject[] erpBills = new DynamicObject[2];
        DynamicObject[] instocks = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // Only the first ERP bill's supplier is a collaboration supplier (i == 0).
            erpBills[i] = obj("im_purinbill", "supplier", save(obj("bd_supplier", "issuppcolla", i == 0)));
            row(erpBills[i], "billentry");
            save(erpBills[i]);
            instocks[i] = stored("pur_instock", erpBills[i], erpBills[i].getDynamicObjectCollection("billentry").get(0));
        }
        List<Map<String, Object>> rows = List.of(
                verifyRow("appurin", erpBills[0], erpBills[0].getDynamicObjectCollection("billentry").get(0), 4),
                verifyRow("appurin", erpBills[1], erpBills[1].getDynamicObjectCollection("billentry").get(0), 4));
        BaseECService service = (BaseECService) ServiceFactory.getService("IVerifyService");

        service.execute(param("disposelist", rows, "isverify", true));
        // For instock 0 the expected values are 10 - 4 = 6 and 100 - 40 = 60. compareTo is used so
        // the scale of the stored value does not matter.
        assertEquals(0, new BigDecimal(6).compareTo(unmatched(instocks[0], "unmatchqty")));
        assertEquals(0, new BigDecimal(60).compareTo(unmatched(instocks[0], "unmatchbaseqty")));
        // Instock 1 keeps 10 because its supplier is not a collaboration supplier.
        assertEquals(0, BigDecimal.TEN.compareTo(unmatched(instocks[1], "unmatchqty")));

        // The same rows sent with isverify false put back 10 and 100.
        service.execute(param("disposelist", rows, "isverify", false));
        assertEquals(0, BigDecimal.TEN.compareTo(unmatched(instocks[0], "unmatchqty")));
        assertEquals(0, new BigDecimal(100).compareTo(unmatched(instocks[0], "unmatchbaseqty")));
    }

    @Test
    void xkCloudVerifyMatchesTheReceiptBySourceRow() {
        save(obj("pbd_apiconfig", "number", "XKSCM", "enable", true));
        // No supplier is set on this ERP bill, yet the receipt is still expected to change.
        DynamicObject erpBill = obj("im_purinbill");
        DynamicObject erpRow = row(erpBill, "billentry");
        save(erpBill);
        DynamicObject receipt = stored("pur_receipt", erpBill, erpRow);
        // The JSON carries the receive-bill relation and the negative quantities -3 and -30.
        String json = "[{\"verifyrelation\":\"appurreced\",\"entity\":\"im_purreceivebill\",\"pk\":" + erpBill.getPkValue()
                + ",\"entrypk\":" + erpRow.getPkValue() + ",\"verifyqty\":-3,\"verifybaseqty\":-30}]";

        DispatchServiceHelper.invokeBizService("scm", "pur", "IVerifyService", "execVerifyData", json, true);

        // The expected values are 10 + (-3) = 7 and 100 + (-30) = 70 on the receipt's row.
        assertEquals(0, new BigDecimal(7).compareTo(unmatched(receipt, "unmatchqty")));
        assertEquals(0, new BigDecimal(70).compareTo(unmatched(receipt, "unmatchbaseqty")));
    }

    @Test
    void emptyVerificationIsRefused() {
        // An empty list sent to apVerify is refused with the error code below instead of doing
        // nothing.
        KDException e = assertThrows(KDException.class,
                () -> DispatchServiceHelper.invokeBizService("scm", "pur", "IVerifyService", "apVerify", List.of()));
        assertEquals("VERIFYSERVICE_CODE_002", e.getErrorCode().getCode());
    }
}
