// Replacement for the supply-chain common library (kd.scm.common): data transfer settings, read from records of
// "srm_transfer" in the store (number of the transfer, e.g. srmcreateorder; typenumber: the extension point's
// number; interface: its interface), the way a user configures them. Unset: an empty type map.
package kd.scm.common.helper.transfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;

public class SRMTransferDataHelper {
    public static final String TRANSFER_ENTITY = "srm_transfer";

    public static TransferInfo getTransferInfo(String number) {
        TransferInfo info = new TransferInfo();
        DynamicObject transfer = QueryServiceHelper.queryOne(TRANSFER_ENTITY, "typenumber,interface",
                new QFilter("number", "=", number).toArray());
        if (transfer != null) {
            if (!transfer.getString("typenumber").isEmpty()) {
                info.getTransferTypeMap().put("number", transfer.getString("typenumber"));
            }
            if (!transfer.getString("interface").isEmpty()) {
                info.getTransferTypeMap().put("interface", transfer.getString("interface"));
            }
        }
        return info;
    }
}
