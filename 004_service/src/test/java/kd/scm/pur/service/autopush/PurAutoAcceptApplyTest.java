/*
 * Tests the two plugins that turn a delivery bill into a service call. The confirm plugin builds
 * the parameters for acceptApplyToPuracceptbill, and the unconfirm plugin builds those for
 * acceptApplyDelPuracceptbill. Each handle call takes the bills and a data service id and returns
 * CosmicParamArgs keyed by bill id as a string. saloutStock is also used by
 * PurAcceptApplyToPuracceptbillServiceTest.
 */
package kd.scm.pur.service.autopush;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;

public class PurAutoAcceptApplyTest {

    /**
     * Adds one row per order row id, each with qty 3, tax amount 30 and the same brand, then saves
     * the bill and returns the object DataStore hands back. Passing the same id twice gives two
     * rows on one order row.
     */
    static DynamicObject saloutStock(String entity, long poBillId, long... poEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", "SO-1");
        for (long poEntryId : poEntryIds) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            row.set("pobillid", poBillId);
            row.set("poentryid", poEntryId);
            row.set("qty", new BigDecimal("3"));
            row.set("taxamount", new BigDecimal("30"));
            row.set("brand", "ACME");
        }
        return DataStore.save(new DynamicObject[] {bill})[0];
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Every test in this class runs with a srm_transfer record of this number and type in the
        // store.
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("srm_transfer");
        transfer.set("number", "srmautostock");
        transfer.set("typenumber", "TEST_EXT_SUPPORT");
        DataStore.save(new DynamicObject[] {transfer});
    }

    @Test
    @SuppressWarnings("unchecked")
    void confirmAssemblesAutoAccept() {
        DynamicObject bill = saloutStock("pur_saloutstock", 50L, 501L, 502L);
        DynamicObject closed = bill.getDynamicObjectCollection("materialentry").get(1);
        // The second row is set to entry status B, and the assertions expect it to be left out of
        // every collection below.
        closed.set("entrystatus", "B");
        Map<String, CosmicParamArgs> handled = new PurAutoAcceptApplyConfirmPlugin()
                .handle(new DynamicObject[] {bill}, "DS-ACCEPT");
        CosmicParamArgs args = handled.get(bill.getString("id"));
        // The route is checked as one joined string: cloud, app, service, method and the data
        // service id given to handle.
        assertEquals("scm/pur/IPurAcceptApplyToPuracceptbillService/acceptApplyToPuracceptbill/DS-ACCEPT",
                args.getCloudId() + "/" + args.getAppId() + "/" + args.getServiceName() + "/"
                        + args.getMethodName() + "/" + args.getDataServiceId());
        Map<String, Object> param = args.getParamMap();
        assertEquals("pm_purorderbill->pm_puracceptbill", param.get("sourceEntity") + "->" + param.get("targetEntity"));
        // Only order row 501 is pushed, under order 50.
        assertEquals(Map.of(50L, Set.of(501L)), param.get("pushOrderData"));
        String rowId = bill.getDynamicObjectCollection("materialentry").get(0).getString("id");
        assertEquals(Set.of(rowId), param.get("salOutEntryIds"));
        // Infos are keyed by the order row id as a string, and each key ends in _501. Every value
        // is a string: tax amount 30 becomes amountandtax, brand becomes extbrand, and an unset
        // comment becomes an empty string.
        Map<String, String> info = ((Map<String, List<Map<String, String>>>) param.get("rowSalOutInfoMap")).get("501").get(0);
        assertEquals(Map.of("qty_501", "3", "amountandtax_501", "30", "soubillnumber_501", "SO-1",
                "soubillid_501", bill.getString("id"), "soubillentryid_501", rowId, "extbrand_501", "ACME",
                "entrycomment_501", ""), info);
    }

    @Test
    void unconfirmAssemblesRemoval() {
        DynamicObject bill = saloutStock("pur_saloutstock", 50L, 501L, 502L);
        bill.getDynamicObjectCollection("materialentry").get(0).set("autorecbillno", "ACC-1"); // 第二行未生成验收单
        DynamicObject accept = BusinessDataServiceHelper.newDynamicObject("pm_puracceptbill");
        // The only link between this acceptance bill and the delivery bill is soubillid on its
        // row.
        accept.getDynamicObjectCollection("billentry").addNew().set("soubillid", bill.getPkValue());
        DataStore.save(new DynamicObject[] {accept});
        CosmicParamArgs args = new PurAutoAcceptApplyUncomfirmPlugin().handle(new DynamicObject[] {bill}, "DS-DEL")
                .get(bill.getString("id"));
        assertEquals("acceptApplyDelPuracceptbill", args.getMethodName());
        assertEquals(Set.of(accept.getPkValue()), args.getParamMap().get("imReceiveBillIds"));
        // Only the non-empty number ACC-1 is collected.
        assertEquals(Set.of("ACC-1"), args.getParamMap().get("imReceiveBillNo"));
    }
}
