/*
 * Runs the scenario in main against the store. The request context is set before any service call,
 * so operations read user 1001 as the current user. The program only prints results and checks
 * none of them.
 */
package kd.scm.pur.example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: saves a purchase order, urges it twice as the same user, cancels one of its rows through the
 * purchase order service, and prints what came back.
 */
public class PurExample {

    public static void main(String[] args) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1001L);
        ctx.setUserName("buyer");
        RequestContext.set(ctx);

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-0001");
        // The order is saved with bill status C, and each row is saved open with entry status A
        // and a quantity of 10. Each row also gets a distinct source entry id so that a row can be
        // picked out later.
        order.set("billstatus", "C");
        for (String srcEntryId : new String[] {"ERP-1", "ERP-2"}) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcentryid", srcEntryId);
            row.set("qty", new BigDecimal("10"));
            row.set("entrystatus", "A");
        }
        // Later steps pass order.getPkValue(), which assumes this save leaves a primary key on the
        // object.
        SaveServiceHelper.save(new DynamicObject[] {order});

        // The same user urges the same bill twice in a row, so the two printed results can be
        // compared.
        for (int i = 1; i <= 2; i++) {
            OperationResult urge = OperationServiceHelper.executeOperate("urge", "pur_order",
                    new Object[] {order.getPkValue()});
            System.out.println("urge " + i + ": success=" + urge.isSuccess() + ", urged=" + urge.getSuccessPkIds()
                    + ", messages=" + urge.getAllErrorOrValidateInfo());
        }

        // The service is called by name through DispatchServiceHelper with the source entry id of
        // the first row, so only that row is targeted.
        DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", "cancelOrderUpdateStatus",
                Collections.singletonList("ERP-1"));
        // The order is reloaded from the store after the call, so the printed statuses show what
        // was stored rather than the local object built above.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order");
        for (DynamicObject row : saved.getDynamicObjectCollection("materialentry")) {
            System.out.println("row " + row.getString("seq") + " (" + row.getString("srcentryid") + "): entrystatus="
                    + row.getString("entrystatus"));
        }
        System.out.println("order " + saved.getString("billno") + ": billstatus=" + saved.getString("billstatus"));
    }
}
