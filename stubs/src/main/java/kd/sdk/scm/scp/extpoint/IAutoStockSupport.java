// Stand-in for the Kingdee Cosmic SDK (kd.sdk.scm): the extension point of automatic stock-in / acceptance.
package kd.sdk.scm.scp.extpoint;

import java.util.Map;

public interface IAutoStockSupport {

    /** Extension fields of the sales out-stock entry carried to the automatic bill: source field -> target field. */
    Map<String, String> getExtEntryPro();
}
