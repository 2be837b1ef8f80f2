/*
 * Tests the receipt bill service. ERP receive rows carrying a new basic quantity are applied to
 * the collaboration receipt whose source ids match. The receipted totals and confirm status of the
 * linked order and delivery bill follow. The service runs as a BaseECService with a CommonParam,
 * and each bill is reloaded from the store to read the result.
 */
package kd.scm.pur.service.bill;

import static kd.scm.pur.service.StoredBills.load;
import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.param;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DataStore;
import kd.scm.pur.servicehelper.ServiceFactory;

class PurReceiptBillServiceTest {

    private static BigDecimal row0(DynamicObject bill, String field) {
        // Reads a field of the first row from the stored copy, which is where the service's
        // changes land.
        return load(bill).getDynamicObjectCollection("materialentry").get(0).getBigDecimal(field);
    }

    @Test
    void updatesReceiptOrderAndOutStockFromTheErpBasicQty() {
        DataStore.clear();
        DynamicObject box = save(obj("bd_measureunits", "number", "box"));
        DynamicObject pcs = save(obj("bd_measureunits", "number", "pcs"));
        // 1 box = 10 pcs; the bills use box as their unit and pcs as their base unit.
        save(obj("bd_measureunitconv", "srcunit", box, "desunit", pcs, "numerator", BigDecimal.TEN, "denominator", BigDecimal.ONE));
        DynamicObject salOut = obj("pur_saloutstock", "cfmstatus", "A");
        DynamicObject salOutRow = row(salOut, "materialentry", "qty", new BigDecimal(2), "unit", box, "basicunit", pcs);
        save(salOut);
        DynamicObject order = obj("pur_order", "cfmstatus", "B");
        row(order, "materialentry", "poentryid", "PE1", "qty", new BigDecimal(2), "unit", box, "basicunit", pcs);
        save(order);
        DynamicObject receipt = obj("pur_receipt");
        // srcbillid 801 and srcentryid 901 are what the ERP row's billpk and entrypk must match,
        // and poentryid PE1 ties the receipt to the order row.
        row(receipt, "materialentry", "srcbillid", "801", "srcentryid", "901", "poentryid", "PE1", "unit", box,
                "basicunit", pcs, "qty", BigDecimal.ONE, "basicqty", BigDecimal.TEN, "price", new BigDecimal(5), "taxrate", new BigDecimal(13));
        save(receipt);

        // The base qty of 20 pcs replaces the receipt's 10, and srcsysbillentryid names the
        // delivery row to update.
        List<Map<String, String>> rows = List.of(Map.of("billpk", "801", "entrypk", "901", "basicqty", "20",
                "srcsysbillentryid", salOutRow.getPkValue().toString()));
        BaseECService service = (BaseECService) ServiceFactory.getService("IPurReceiptBillService");
        CommonDtxResponse response = (CommonDtxResponse) service.execute(param("purReceiveRowDataListParam", rows));

        assertEquals(Boolean.TRUE, response.get("success"));
        // 20 pcs / 10 = 2 box.
        assertEquals(0, new BigDecimal(2).compareTo(row0(receipt, "qty")));
        assertEquals(0, new BigDecimal(20).compareTo(row0(receipt, "basicqty")));
        // 2 × price 5 = 10.00 before tax, and × 1.13 for tax rate 13 = 11.30. assertEquals on
        // BigDecimal also compares scale, so the two decimals are part of the expectation.
        assertEquals(new BigDecimal("11.30"), row0(receipt, "taxamount"));
        assertEquals(new BigDecimal("10.00"), load(receipt).getBigDecimal("sumamount"));
        // The order row's receipted totals become 2 box / 20 pcs, and its bill's cfmstatus moves
        // from B to F.
        assertEquals(0, new BigDecimal(2).compareTo(row0(order, "sumreceiptqty")));
        assertEquals(0, new BigDecimal(20).compareTo(row0(order, "sumreceiptbaseqty")));
        assertEquals("F", load(order).getString("cfmstatus"));
        // The delivery row gets receipted qty 2, and its bill's cfmstatus moves from A to B.
        assertEquals(0, new BigDecimal(2).compareTo(row0(salOut, "sumreceiptqty")));
        assertEquals("B", load(salOut).getString("cfmstatus"));
    }
}
