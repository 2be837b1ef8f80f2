/*
 * Records operationKey:billno for each bill in the static SENT list when an operation's
 * transaction begins. SENT is static and only ever grows here, so code reading it has to clear it
 * first.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Plays the messaging plug-in of the supplier-message operations: records "operation:billno" of each bill. */
public class SentMessagesOp extends AbstractOperationServicePlugIn {
    static final List<String> SENT = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            SENT.add(getOperationKey() + ":" + bill.getString("billno"));
        }
    }
}
