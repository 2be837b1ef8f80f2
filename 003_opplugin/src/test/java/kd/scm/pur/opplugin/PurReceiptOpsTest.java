/*
 * Runs the purchase receipt and receipt-return operations (save, audit, delete, iscsave) through
 * OperationServiceHelper and checks what they write back. Every test starts from order PO-1, whose
 * single row PE1 of 10 points at goods G-1 and at the one entry of a mall order. Test bills always
 * reference PE1, so orderQty and malQty read the totals straight from those two stored rows. Sent
 * messages are collected in SentMessagesOp.SENT, which is cleared along with the store. A default,
 * enabled data channel governs write-back, and tests expecting none save no channel.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.Bills.load;
import static kd.scm.pur.opplugin.Bills.obj;
import static kd.scm.pur.opplugin.Bills.row;
import static kd.scm.pur.opplugin.Bills.row0;
import static kd.scm.pur.opplugin.Bills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PurReceiptOpsTest {
    private DynamicObject goods;
    private DynamicObject malOrder;
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        SentMessagesOp.SENT.clear();
        RequestContext.set(new RequestContext());
        goods = saved(obj("mal_goods", "number", "G-1"));
        malOrder = obj("mal_order");
        malOrder.getDynamicObjectCollection("entryentity").addNew();
        saved(malOrder);
        order = obj("pur_order", "billno", "PO-1", "cfmstatus", "B");
        // srcentryid ties the order row to the mall entry, and write-back to the mall order
        // follows that link.
        row(order, "poentryid", "PE1", "qty", new BigDecimal("10"), "goods", goods, "goodsdesc", "red pen",
                "srcentryid", malOrder.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        saved(order);
    }

    private static void channel(String systemType) {
        // Saves a default, enabled channel of the given joint system type, such as eas or self.
        saved(obj("pbd_datachannel", "jointsystemtype", systemType, "isdefault", true, "enable", true));
    }

    private static DynamicObject bill(String entity, String billNo, String qty) {
        // isreturn is true only for the return entity. Every bill resends (replenishtype 1) and
        // has one PE1 row with the given quantity, negative for returns.
        DynamicObject bill = obj(entity, "billno", billNo, "isreturn", "pur_receipt_return".equals(entity),
                "replenishtype", "1");
        row(bill, "poentryid", "PE1", "qty", new BigDecimal(qty));
        return bill;
    }

    private static OperationResult run(String operation, DynamicObject bill) {
        // Runs the operation by primary key, so the bill must be saved first.
        return OperationServiceHelper.executeOperate(operation, bill.getDataEntityType().getName(),
                new Object[] {bill.getPkValue()});
    }

    private BigDecimal orderQty(String field) {
        return row0(order).getBigDecimal(field);
    }

    private BigDecimal malQty(String field) {
        return load(malOrder).getDynamicObjectCollection("entryentity").get(0).getBigDecimal(field);
    }

    /**
     * With an eas channel and autoconfirm on, saving a receipt of 3 confirms both bills (status C)
     * and sets the order's received total to 3. Saving again with 5 leaves 5, not 3 + 5, so a
     * resave replaces the earlier write-back instead of adding to it.
     */
    @Test
    void saveWithEasChannelWritesTheOrderOnceAndAutoConfirms() {
        channel("eas");
        saved(obj("scm_param", "entity", "pur_receipt", "key", "autoconfirm", "value", "true"));
        order.set("cfmstatus", "A");
        saved(order);
        DynamicObject creator = saved(obj("bos_user", "name", "u1"));
        DynamicObject receipt = bill("pur_receipt", "R-1", "3");
        receipt.set("creator", creator);

        assertTrue(OperationServiceHelper.executeOperate("save", "pur_receipt", new DynamicObject[] {receipt}).isSuccess());
        // Save copies the creator into modifier.
        assertEquals(creator, receipt.get("modifier"));
        assertEquals("C", load(receipt).getString("cfmstatus"));
        assertEquals("C", load(order).getString("cfmstatus"));
        assertEquals(0, new BigDecimal("3").compareTo(orderQty("sumreceiptqty")));

        receipt.getDynamicObjectCollection("materialentry").get(0).set("qty", new BigDecimal("5"));
        OperationServiceHelper.executeOperate("save", "pur_receipt", new DynamicObject[] {receipt});
        assertEquals(0, new BigDecimal("5").compareTo(orderQty("sumreceiptqty")));
    }

    /**
     * Audit copies goods and description from the order row into the receipt row and adds 4 to
     * both the order and mall totals. It also sends the supplier message keyed by the bill number.
     */
    @Test
    void auditFillsGoodsWritesBackOrderAndMallOrderAndSendsMessage() {
        channel("self");
        DynamicObject receipt = saved(bill("pur_receipt", "R-1", "4"));

        assertTrue(run("audit", receipt).isSuccess());
        DynamicObject row = row0(receipt);
        assertEquals(goods.getPkValue(), row.get("goods"));
        assertEquals("red pen", row.getString("goodsdesc"));
        assertEquals(0, new BigDecimal("4").compareTo(orderQty("sumreceiptqty")));
        assertEquals(0, new BigDecimal("4").compareTo(malQty("sumreceiptqty")));
        assertTrue(SentMessagesOp.SENT.contains("sendmsgtosup:R-1"));
    }

    /**
     * No channel is saved here. Goods are still filled in for both R-1 rows sharing PE1 and for
     * R-2 when both bills are audited in one call.
     */
    @Test
    void auditFillsGoodsOnEveryRowOfTheSameOrderLine() {
        DynamicObject receipt = bill("pur_receipt", "R-1", "1");
        row(receipt, "poentryid", "PE1", "qty", new BigDecimal("2"));
        saved(receipt);
        DynamicObject other = saved(bill("pur_receipt", "R-2", "3"));

        assertTrue(OperationServiceHelper.executeOperate("audit", "pur_receipt",
                new Object[] {receipt.getPkValue(), other.getPkValue()}).isSuccess());
        for (DynamicObject bill : new DynamicObject[] {receipt, other}) {
            for (DynamicObject row : load(bill).getDynamicObjectCollection("materialentry")) {
                assertEquals("red pen", row.getString("goodsdesc"));
            }
        }
    }

    /**
     * With no channel saved, goods are still filled in, but neither total moves from zero.
     */
    @Test
    void auditWithoutSelfChannelApiOrGoodsTypeWritesNothingBack() {
        DynamicObject receipt = saved(bill("pur_receipt", "R-1", "4"));

        assertTrue(run("audit", receipt).isSuccess());
        assertEquals("red pen", row0(receipt).getString("goodsdesc"));
        assertEquals(0, orderQty("sumreceiptqty").signum());
        assertEquals(0, malQty("sumreceiptqty").signum());
    }

    /**
     * A return of -2 counts as 2. Audit creates one audited scp_salreturn and a pur_checkrelation
     * from the return row to it. It raises the returned total by 2 on the order and the mall row,
     * and, because replenishtype is 1, the order's refund total too. Delete then takes both order
     * totals back to zero.
     */
    @Test
    void returnAuditMakesAuditedSalesReturnRelationAndWritesBackWhatDeleteTakesBack() {
        channel("self");
        DynamicObject ret = saved(bill("pur_receipt_return", "RR-1", "-2"));

        assertTrue(run("audit", ret).isSuccess());
        DynamicObjectCollection salReturns = QueryServiceHelper.query("scp_salreturn",
                "id,billstatus,materialentry.qty qty", null);
        assertEquals(1, salReturns.size());
        assertEquals("C", salReturns.get(0).getString("billstatus"));
        DynamicObject relation = QueryServiceHelper.queryOne("pur_checkrelation", "srcentryid,tarbillid", null);
        assertEquals(row0(ret).getLong("id"), relation.getLong("srcentryid"));
        assertEquals(salReturns.get(0).getLong("id"), relation.getLong("tarbillid"));
        assertEquals(0, new BigDecimal("2").compareTo(orderQty("sumrecretqty")));
        assertEquals(0, new BigDecimal("2").compareTo(orderQty("sumrefundqty")));
        assertEquals(0, new BigDecimal("2").compareTo(malQty("sumrecretqty")));
        assertTrue(SentMessagesOp.SENT.contains("sendretmsgtosup:RR-1"));

        assertTrue(run("delete", ret).isSuccess());
        assertEquals(0, orderQty("sumrecretqty").signum());
        assertEquals(0, orderQty("sumrefundqty").signum());
    }

    /**
     * A row whose line type is controlled by amount still yields a sales return, but its quantity
     * is neither written to the order nor taken back on delete.
     */
    @Test
    void returnWithAmountControlledRowIsLeftOutOfQuantityWriteBackAndItsReversal() {
        channel("self");
        DynamicObject lineType = saved(obj("bd_linetype", "controlcriterion", "amount"));
        DynamicObject ret = bill("pur_receipt_return", "RR-1", "-2");
        ret.getDynamicObjectCollection("materialentry").get(0).set("linetype", lineType);
        saved(ret);

        assertTrue(run("audit", ret).isSuccess());
        assertEquals(1, QueryServiceHelper.query("scp_salreturn", "id", null).size());
        assertEquals(0, orderQty("sumrecretqty").signum());

        assertTrue(run("delete", ret).isSuccess());
        assertEquals(0, orderQty("sumrecretqty").signum());
    }

    /**
     * Deleting receipt R-1 of 4 takes the order's received total from 4 to 0 and removes R-1 from
     * the comma-separated partrejbillno, leaving R-9.
     */
    @Test
    void deleteReversesOrderQuantityAndPartialRejection() {
        channel("self");
        DynamicObject orderRow = order.getDynamicObjectCollection("materialentry").get(0);
        orderRow.set("sumreceiptqty", new BigDecimal("4"));
        orderRow.set("partrejbillno", "R-1,R-9");
        saved(order);
        DynamicObject receipt = saved(bill("pur_receipt", "R-1", "4"));

        assertTrue(run("delete", receipt).isSuccess());
        assertNull(load(receipt));
        assertEquals(0, orderQty("sumreceiptqty").signum());
        assertEquals("R-9", row0(order).getString("partrejbillno"));
    }

    /**
     * iscsave sends the return message and then the receipt message in call order, with no channel
     * and on bills never saved before.
     */
    @Test
    void iscSaveSendsMessageForReturnAndReceipt() {
        DynamicObject ret = bill("pur_receipt_return", "RR-2", "-1");
        DynamicObject receipt = bill("pur_receipt", "R-2", "1");

        assertTrue(OperationServiceHelper.executeOperate("iscsave", "pur_receipt_return", new DynamicObject[] {ret}).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("iscsave", "pur_receipt", new DynamicObject[] {receipt}).isSuccess());
        assertEquals(java.util.List.of("sendretmsgtosup:RR-2", "sendmsgtosup:R-2"), SentMessagesOp.SENT);
    }
}
