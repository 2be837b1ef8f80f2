// Stand-in for the scm/scp app (供应商协同): the extension fields that the supplier side adds to stock bills, the
// field map of the extension point of its data transfer "srmautostock" (SRMTransferDataHelper, SDKTransferHelper).
package kd.scm.scp.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;

public class ScpTransferEntryProService {

    public Map<String, String> getStockExtPro() throws ReflectiveOperationException {
        Map<String, Object> typeMap = SRMTransferDataHelper.getTransferInfo("srmautostock").getTransferTypeMap();
        if (typeMap.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Class<?> type = TypesContainer.getOrRegister((String) typeMap.getOrDefault("interface",
                "kd.sdk.scm.scp.extpoint.IAutoStockSupport"));
        return SDKTransferHelper.getSDKEntryMap((String) typeMap.getOrDefault("number", "SCM_SCP_AUTOSTOCK_SUPPORT"),
                type, null);
    }
}
