// Stand-in for the scmc/pm app (采购管理): its services by name, for
// DispatchServiceHelper.invokeBizService("scmc", "pm", ...).
package kd.scmc.pm.servicehelper;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        return "PmSupColService".equals(serviceName) ? new PmSupColService() : null;
    }
}
