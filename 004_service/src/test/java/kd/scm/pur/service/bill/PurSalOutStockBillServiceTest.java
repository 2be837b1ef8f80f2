/*
 * Checks the purchase service that sums, for each requested purchase-order row, the base quantity
 * already shipped on audited sales out-stock bills, with the bills built through the StoredBills
 * helpers.
 */
package kd.scm.pur.service.bill;

import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.row;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class PurSalOutStockBillServiceTest {

    /**
     * Builds and saves one sales out-stock bill whose arguments alternate a Long order row id and
     * an Integer quantity, so the pair (11L, 5) adds a row of 5 for order row 11; the (int) cast
     * needs Integer quantities.
     */
    private static void outStock(String billStatus, Object... poEntryIdAndQty) {
        DynamicObject bill = obj("pur_saloutstock", "billstatus", billStatus);
        for (int i = 0; i < poEntryIdAndQty.length; i += 2) {
            row(bill, "materialentry", "poentryid", poEntryIdAndQty[i], "basicqty", new BigDecimal((int) poEntryIdAndQty[i + 1]));
        }
        save(bill);
    }

    @Test
    void everyRequestedOrderRowGetsItsAuditedOutStockQtyOrZero() {
        DataStore.clear();
        // Only status C bills count: row 11 sums 5 + 3 = 8, row 13 is not requested and drops out,
        // and row 12 appears only on a status A bill, so it comes back as zero.
        outStock("C", 11L, 5, 13L, 4);
        outStock("C", 11L, 3);
        outStock("A", 12L, 9);

        Map<Long, BigDecimal> result = DispatchServiceHelper.invokeBizService("scm", "pur", "PurSalOutStockBillService",
                "getPmOrderRowStockBasicQty", List.of(11L, 12L));

        assertEquals(Map.of(11L, new BigDecimal(8), 12L, BigDecimal.ZERO), result);
    }
}
