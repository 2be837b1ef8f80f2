// Stand-in for the fi/ap app (应付): its services by name, for DispatchServiceHelper.invokeBizService("fi", "ap", ...).
package kd.fi.ap.servicehelper;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        return "ApAPIPushECService".equals(serviceName) ? new ApAPIPushECService() : null;
    }
}
