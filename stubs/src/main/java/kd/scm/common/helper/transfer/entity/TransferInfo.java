// Replacement for the supply-chain common library (kd.scm.common): a data transfer's settings; its type map names
// the SDK extension point ("number") and its interface ("interface"). Empty when the transfer is not configured.
package kd.scm.common.helper.transfer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransferInfo {
    private final Map<String, Object> transferTypeMap = new LinkedHashMap<>();

    public Map<String, Object> getTransferTypeMap() {
        return transferTypeMap;
    }
}
