package kd.scm.pur.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 采购微服务工厂：按服务名取服务实现
 */
public class ServiceFactory {
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IPurOrderService", "kd.scm.pur.service.PurOrderService");
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) getService(serviceClass.getSimpleName());
    }
}
