// Stand-in for the scm/scp app (供应商协同): its services by name, for DispatchServiceHelper.invokeBizService("scm", "scp", ...).
package kd.scm.scp.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("IScpTransferEntryProService", ScpTransferEntryProService::new);
    }

    public static Object getService(String serviceName) {
        Supplier<Object> service = SERVICES.get(serviceName);
        return service == null ? null : service.get();
    }
}
