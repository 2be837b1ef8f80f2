// Stand-in for the Kingdee Cosmic SDK (kd.sdk.scm): the extension point of batch stock (receipts from the rows).
package kd.sdk.scm.pur.extpoint;

import java.util.Map;

public interface IBatchStockSupport {

    /** Extension fields of the batch stock row: source field -> target field. */
    Map<String, String> getExtEntryPro();
}
