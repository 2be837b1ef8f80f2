// Stand-in for the Kingdee Cosmic SDK (kd.sdk.scm): the extension point of creating purchase orders.
package kd.sdk.scm.pur.extpoint;

import java.util.Map;

public interface ICreateOrderSupport {

    /** Extension fields of the order entry: source field -> target field. */
    Map<String, String> getExtEntryPro();
}
