/*
 * Looks up a service implementation by name and builds it reflectively. A static table maps each
 * service name to a fully qualified class name. The string lookup returns a new instance on every
 * call. The typed overload reuses it by passing the interface's simple name, so a table key must
 * match that simple name exactly.
 */
package kd.scm.pur.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 采购微服务工厂：按服务名取服务实现
 */
public class ServiceFactory {
    /**
     * Filled only in the static block and only read after that. A plain HashMap is enough because
     * every later access is a get.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IPurOrderService", "kd.scm.pur.service.PurOrderService");
        SERVICE_MAP.put("IBillGenericService", "kd.scm.pur.service.BillGenericService");
        SERVICE_MAP.put("PurProblemNoticeService", "kd.scm.pur.service.PurProblemNoticeService");
        SERVICE_MAP.put("IPurReceiptBillService", "kd.scm.pur.service.bill.PurReceiptBillService");
        SERVICE_MAP.put("IPurAvailableStockBasicQtyService", "kd.scm.pur.service.bill.PurAvailableStockBasicQtyService");
        SERVICE_MAP.put("IVerifyService", "kd.scm.pur.service.VerifyService");
        SERVICE_MAP.put("PurSalOutStockBillService", "kd.scm.pur.service.bill.PurSalOutStockBillService");
        SERVICE_MAP.put("PurqualityrectificService", "kd.scm.pur.service.PurqualityrectificService");
        SERVICE_MAP.put("OrderCloseService", "kd.scm.pur.service.kdtx.OrderCloseService");
        SERVICE_MAP.put("PurEntityUnAuditService", "kd.scm.pur.service.kdtx.PurEntityUnAuditService");
        SERVICE_MAP.put("IPurAcceptApplyToPuracceptbillService", "kd.scm.pur.service.autopush.PurAcceptApplyToPuracceptbillService");
        SERVICE_MAP.put("IPurSupplierJointControlService", "kd.scm.pur.service.PurSupplierJointControlService");
    }

    /**
     * An unknown name returns null instead of throwing. A known name whose class cannot be loaded
     * or instantiated through its no-argument constructor throws IllegalStateException that wraps
     * the reflective error.
     */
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
        // Only the simple name is used, so IVerifyService.class looks up "IVerifyService" and
        // yields a new VerifyService. The cast is unchecked, so a table entry that points to the
        // wrong class fails with ClassCastException where the caller assigns the result.
        return (T) getService(serviceClass.getSimpleName());
    }
}
