/*
 * Checks how the purchase joint plug-ins assemble the call parameters that carry purchase bills to
 * other systems. Three kinds are covered: standard calls into platform services, calls routed
 * through an integration channel of type eas, and plug-ins that here only load bills. Each test
 * stores its bills in the in-memory store, passes their primary keys to assembleCustomParam, and
 * reads back the service address and the parameter map. The batch stock cases also check that the
 * brand field, mapped by ExtSupport, reaches the outgoing rows.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.sdk.scm.pur.extpoint.IBatchStockSupport;
import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

public class PurJointPluginTest {

    /** An extension that carries the row's brand to the ERP as extbrand. */
    public static class ExtSupport implements IBatchStockSupport, IAutoStockSupport {
        /**
         * Maps the bill field brand to the outgoing key extbrand, which the batch stock tests
         * expect on each row.
         */
        @Override
        public Map<String, String> getExtEntryPro() {
            return Collections.singletonMap("brand", "extbrand");
        }
    }

    /**
     * Sets alternating key/value pairs on a new bill and returns the stored copy, which carries
     * the primary key.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return DataStore.save(new DynamicObject[] {obj})[0];
    }

    static void transfer(String number) {
        save("srm_transfer", "number", number, "typenumber", "TEST_EXT_SUPPORT");
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Stores a transfer record numbered srmbatchstock with type number TEST_EXT_SUPPORT before
        // every test; the extbrand checks expect the mapping of ExtSupport to be in effect.
        transfer("srmbatchstock");
    }

    /**
     * Stores one batch stock row: order bill 50 with entry 501, 5 received, sales out bill SO-1
     * with id 70 and entry 701, lot L1, org id 9 numbered ORG9, brand ACME. Each call stores a
     * fresh row, so each case in the loop below gets its own.
     */
    private Long[] batchRows() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 9L);
        org.set("number", "ORG9");
        DynamicObject row = save("pur_batchstock", "poentryid1", "501", "pobillid1", "50", "receiveqty1",
                new BigDecimal("5"), "billno1", "SO-1", "billid1", "70", "entryid1", "701", "suplot1", "L1",
                "org1", org, "brand", "ACME");
        return new Long[] {(Long) row.getPkValue()};
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchStockReceiveForCosmic() {
        // With no channel and no extra map the plug-in builds a plain standard call.
        ScMultiCosmicStdParamArgs args = (ScMultiCosmicStdParamArgs) new PurBatchStockReceiveForCosmicStdPlugin()
                .assembleCustomParam("pur_batchstock", batchRows(), null, null);
        assertEquals("scm/scp/IPurSalOutStockToReceive/salOutStockToReceive", args.getCloudId() + "/"
                + args.getAppId() + "/" + args.getServiceName() + "/" + args.getMethodName());
        Map<String, Object> param = args.getParamMap();
        // pushOrderData groups entry ids under their order bill id as Long values, here 50 →
        // {501}.
        assertEquals(Map.of(50L, java.util.Set.of(501L)), param.get("pushOrderData"));
        // rowSalOutInfoMap is keyed by the order entry id as text, and each field key carries that
        // id as a suffix, so qty becomes qty_501.
        Map<String, String> row = ((Map<String, List<Map<String, String>>>) param.get("rowSalOutInfoMap")).get("501").get(0);
        assertEquals("5", row.get("qty_501"));
        assertEquals("SO-1", row.get("saloutNo_501"));
        assertEquals("ACME", row.get("extbrand_501"));
        // Sales out entry ids go out as text, unlike the numeric ids in pushOrderData.
        assertEquals(java.util.Set.of("701"), param.get("salOutEntryIds"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchStockThroughIsc() {
        // An enabled channel of joint system type eas with link LINK1 and data source DS1; its key
        // is passed to each plug-in below.
        DynamicObject channel = save("pbd_datachannel", "jointsystemtype", "eas", "isclinknumber", "LINK1",
                "iscdatasourcenumber", "DS1", "enable", true);
        // Stores the receipt bill status parameter C, which comes back as billstatus in each
        // request.
        save("scm_param", "appid", "eae607fb000143ac", "key", "recbillstatus", "value", "C");
        // Each case lists the plug-in, the facade method, the target bill type, and whether rows
        // carry extFieldSet on this eas channel.
        Object[][] cases = {
                {new PurBatchStockReceiveForEasStdPlugin(), "doIerp2Receive", "receive", true},
                {new PurBatchStockReceiveForXKStdPlugin(), "doIerp2Receive", "receive", false},
                {new PurBatchStockInBillForXKStdPlugin(), "doIerp2InStock", "inware", true}};
        for (Object[] c : cases) {
            ScMultiCosmicIscParamArgs args = (ScMultiCosmicIscParamArgs) ((AbstractCustomParamPlugin) c[0])
                    .assembleCustomParam("pur_batchstock", batchRows(), channel.getPkValue(),
                            Map.of("botpNumber", "BOTP1"));
            // The integration args wrap a standard call whose link and data source numbers come
            // from the channel.
            ScMultiCosmicStdParamArgs delegate = args.getStdDelegate();
            assertEquals("isc/iscb/LINK1/DS1", delegate.getCloudId() + "/" + delegate.getAppId() + "/"
                    + delegate.getParamMap().get("linkNumber") + "/" + delegate.getParamMap().get("dataSourceNumber"));
            assertEquals("facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:" + c[1],
                    delegate.getParamMap().get("facade"));
            Map<String, Object> data = (Map<String, Object>) args.getCustomMap().get("data");
            assertEquals(c[2], data.get("tobilltype"));
            // Rows are grouped under the sales out bill id 70 as text, and qty stays a BigDecimal
            // here, unlike the text qty of the standard route.
            Map<String, Object> row = ((Map<String, List<Map<String, Object>>>) data.get("data")).get("70").get(0);
            assertEquals(new BigDecimal("5"), row.get("qty"));
            assertEquals("ACME", row.get("extbrand"));
            // EAS 通道上，收货与入库都带扩展字段集合；星空插件只在星空通道上带
            assertEquals(c[3], row.containsKey("extFieldSet"));
            // 收货单状态、组织映射与转换规则编号随请求送出
            Map<String, Object> grouped = (Map<String, Object>) data.get("data");
            // billstatus1 maps the org number to its id, taken from the org on the row; botpNumber
            // comes from the map passed in.
            assertEquals("C/{ORG9=9}/BOTP1", grouped.get("billstatus") + "/" + grouped.get("billstatus1") + "/"
                    + grouped.get("botpNumber"));
        }
    }

    @Test
    void queryStockBasicQty() {
        // One sales out stock row with order entry 501 and entry 701, read by both query plug-ins.
        DynamicObject row = save("pur_saloutstockrow", "poentryid", "501", "entryid", "701");
        Long[] pks = {(Long) row.getPkValue()};
        ScMultiCosmicStdParamArgs order = (ScMultiCosmicStdParamArgs) new PurQueryStockBasicQtyOrderRowForCosmicStdPlugin()
                .assembleCustomParam("pur_saloutstockrow", pks, null, null);
        assertEquals("scmc/im/PoToReceiveBotpService/getMainSumBaseQty", order.getCloudId() + "/"
                + order.getAppId() + "/" + order.getServiceName() + "/" + order.getMethodName());
        // Order entry ids go out as a list without quotes, while the sales out entry ids below are
        // a JSON array of strings.
        assertEquals("[501]", order.getParamMap().get("coreBillEntryIds"));
        ScMultiCosmicStdParamArgs sal = (ScMultiCosmicStdParamArgs) new PurQueryStockBasicQtySalStockRowForCosmicStdPlugin()
                .assembleCustomParam("pur_saloutstockrow", pks, null, null);
        assertEquals("getStockSumBaseQty", sal.getMethodName());
        assertEquals("[\"701\"]", sal.getParamMap().get("salOutStockEntryIds"));
    }

    /**
     * Stores a quality rectification with the given source type and two statuses, one material row
     * from source bill 777, and one team row of source B named Li, then returns its key.
     */
    private Long qualityRectific(String srctype, String icastatus, String pcastatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_qualityrectific");
        bill.set("srctype", srctype);
        bill.set("icastatus", icastatus);
        bill.set("pcastatus", pcastatus);
        bill.getDynamicObjectCollection("materialentry").addNew().set("srcbillid", "777");
        DynamicObject team = bill.getDynamicObjectCollection("recteamentry").addNew();
        team.set("teamsource", "B");
        team.set("name", "Li");
        return (Long) DataStore.save(new DynamicObject[] {bill})[0].getPkValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void qualityRectificConfirm() {
        // Source type 2 with statuses C and A is the combination this plug-in accepts in these
        // tests.
        ScMultiCosmicStdParamArgs args = (ScMultiCosmicStdParamArgs) new PurQualityRectificConfirmForCosmicStdPlugin()
                .assembleCustomParam("pur_qualityrectific", new Long[] {qualityRectific("2", "C", "A")}, null, null);
        assertEquals("qmc/qcqi/CorrectPreventService/batchAddNewEntry", args.getCloudId() + "/" + args.getAppId()
                + "/" + args.getServiceName() + "/" + args.getMethodName());
        // PARAMLIST sends one request map per bill under reqParamList. The source bill id 777 goes
        // out as a Long and the team rows go under entry_step2.
        assertEquals(MServiceParamType.PARAMLIST, args.getParamType());
        List<Map<String, Object>> reqs = (List<Map<String, Object>>) args.getParamMap().get("reqParamList");
        assertEquals(777L, reqs.get(0).get("id"));
        assertEquals("Li", ((List<Map<String, Object>>) reqs.get(0).get("entry_step2")).get(0).get("name"));
    }

    @Test
    void qualityRectificRefused() {
        PurQualityRectificConfirmForCosmicStdPlugin plugin = new PurQualityRectificConfirmForCosmicStdPlugin();
        // Source type 1, or pcastatus D instead of A, yields disabled args instead of an
        // exception.
        assertFalse(plugin.assembleCustomParam("pur_qualityrectific", new Long[] {qualityRectific("1", "C", "A")},
                null, null).isEnable());
        assertFalse(plugin.assembleCustomParam("pur_qualityrectific", new Long[] {qualityRectific("2", "C", "D")},
                null, null).isEnable());
    }

    @Test
    void standardJointsLoadBills() {
        Long pk = (Long) save("pur_invoice", "billno", "INV-1").getPkValue();
        AbstractCustomParamPlugin[] plugins = {new PurInvoiceCreateApBillForCosmicStdPlugin(),
                new PurInvoiceCreateApBillForEASStdPlugin(), new PurInvoiceCreateApBillForXkStdPlugin(),
                new PurCheckAuditUpdateStdForXKPlugin()};
        for (AbstractCustomParamPlugin plugin : plugins) {
            // These four plug-ins return null from assembleCustomParam, yet they still load the
            // bill by key with its fields.
            assertNull(plugin.assembleCustomParam("pur_invoice", new Long[] {pk}, null, null));
            assertEquals("INV-1", plugin.getDynamicObjects(new Long[] {pk}).get(0).getString("billno"));
        }
    }
}
