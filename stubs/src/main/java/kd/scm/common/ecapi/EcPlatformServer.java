// Stand-in for the JD and ZKH e-commerce platforms (outside servers), in process, no network: keeps each platform's
// own orders (with their SKUs), the invoice applications and receipt confirmations it is sent and the tokens it
// hands out, and answers from what it holds. The caller that plays the platform issues or rejects an application.
package kd.scm.common.ecapi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class EcPlatformServer {
    /** States of an application and of an order, as the platforms answer them. */
    public static final String PENDING = "PENDING", ISSUED = "ISSUED", REJECTED = "REJECTED", RECEIVED = "RECEIVED";
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Application> APPLICATIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<String> CONFIRMATIONS = new ArrayList<>();

    public static class Order {
        public final String platform, id, parentId;
        public String state, payCode;
        /** sku -> {quantity, price with tax} */
        public final Map<String, BigDecimal[]> skus = new LinkedHashMap<>();

        Order(String platform, String id, String parentId, String state) {
            this.platform = platform;
            this.id = id;
            this.parentId = parentId;
            this.state = state;
        }

        public Order sku(String sku, String qty, String price) {
            skus.put(sku, new BigDecimal[] {new BigDecimal(qty), new BigDecimal(price)});
            return this;
        }
    }

    public static class Application {
        public final String platform, markId;
        public final Map<String, Object> params;
        public String state = PENDING, message = "";
        public Map<String, Object> invoice;
        public final List<Map<String, Object>> skuDetails = new ArrayList<>();

        Application(String platform, String markId, Map<String, Object> params) {
            this.platform = platform;
            this.markId = markId;
            this.params = params;
        }

        List<String> orderIds() {
            return Arrays.asList(String.valueOf(params.get("supplierOrder")).split(","));
        }

        /** The quantity of a sku of an order that the application's supplierOrderList asks for; without a list, all. */
        BigDecimal skuNum(String orderId, String sku, BigDecimal all) {
            if (!(params.get("supplierOrderList") instanceof List)) {
                return all;
            }
            for (Object o : (List<?>) params.get("supplierOrderList")) {
                Map<?, ?> order = (Map<?, ?>) o;
                if (orderId.equals(String.valueOf(order.get("orderId")))) {
                    for (Object info : (List<?>) order.get("skuInfos")) {
                        if (sku.equals(String.valueOf(((Map<?, ?>) info).get("skuId")))) {
                            return new BigDecimal(String.valueOf(((Map<?, ?>) info).get("skuNum")));
                        }
                    }
                }
            }
            return BigDecimal.ZERO;
        }
    }

    public static void clear() {
        ORDERS.clear();
        APPLICATIONS.clear();
        TOKENS.clear();
        synchronized (CONFIRMATIONS) {
            CONFIRMATIONS.clear();
        }
    }

    public static Order addOrder(String platform, String orderId, String parentId, String state) {
        Order order = new Order(platform, orderId, parentId, state);
        ORDERS.put(platform + "/" + orderId, order);
        return order;
    }

    public static Order order(String platform, String orderId) {
        return ORDERS.get(platform + "/" + orderId);
    }

    public static List<Order> childOrders(String platform, String parentId) {
        return ORDERS.values().stream().filter(o -> o.platform.equals(platform) && parentId.equals(o.parentId)
                && !parentId.equals(o.id)).collect(Collectors.toList());
    }

    public static Application application(String markId) {
        return APPLICATIONS.get(markId);
    }

    /** The orders confirmed as received, as platform/order. */
    public static List<String> confirmations() {
        synchronized (CONFIRMATIONS) {
            return new ArrayList<>(CONFIRMATIONS);
        }
    }

    /** The token of an account, the same until cleared. */
    public static String token(String account) {
        return TOKENS.computeIfAbsent(account, a -> UUID.randomUUID().toString());
    }

    /** The platform issues the invoice of an application: the quantities of qtyBySku (a sku missing from it in full,
     *  0: not), or when none are given, those the application asked for. */
    public static void issue(String markId, String invoiceId, String invoiceCode, String invoiceDate, BigDecimal taxRate,
            Map<String, BigDecimal> qtyBySku) {
        Application app = APPLICATIONS.get(markId);
        BigDecimal amount = BigDecimal.ZERO, naked = BigDecimal.ZERO;
        for (String orderId : app.orderIds()) {
            for (Map.Entry<String, BigDecimal[]> sku : order(app.platform, orderId).skus.entrySet()) {
                BigDecimal num = qtyBySku == null ? app.skuNum(orderId, sku.getKey(), sku.getValue()[0])
                        : qtyBySku.getOrDefault(sku.getKey(), sku.getValue()[0]);
                if (num.signum() == 0) {
                    continue;
                }
                BigDecimal skuAmount = sku.getValue()[1].multiply(num).setScale(2, RoundingMode.HALF_UP);
                BigDecimal unTax = skuAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                Map<String, Object> d = new HashMap<>();
                d.put("jdOrderId", orderId);
                d.put("skuId", sku.getKey());
                d.put("skuName", sku.getKey());
                d.put("specification", "");
                d.put("settleUnit", "");
                d.put("num", num.toPlainString());
                d.put("price", sku.getValue()[1].toPlainString());
                d.put("amount", skuAmount.toPlainString());
                d.put("amountUnTax", unTax.toPlainString());
                d.put("taxAmount", skuAmount.subtract(unTax).toPlainString());
                d.put("taxRate", taxRate.toPlainString());
                app.skuDetails.add(d);
                amount = amount.add(skuAmount);
                naked = naked.add(unTax);
            }
        }
        Map<String, Object> inv = new HashMap<>();
        inv.put("invoiceId", invoiceId);
        inv.put("invoiceCode", invoiceCode);
        inv.put("invoiceDate", invoiceDate);
        inv.put("invoiceAmount", amount.toPlainString());
        inv.put("invoiceNakedAmount", naked.toPlainString());
        inv.put("invoiceTaxAmount", amount.subtract(naked).toPlainString());
        inv.put("invoiceTaxRate", taxRate.toPlainString());
        inv.put("fileUrl", "https://" + app.platform + ".invoice.example/" + invoiceCode + "/" + invoiceId + ".pdf");
        inv.put("invoiceUrl", inv.get("fileUrl"));
        inv.put("state", ISSUED);
        app.invoice = inv;
        app.state = ISSUED;
    }

    public static void reject(String markId, String message) {
        Application app = APPLICATIONS.get(markId);
        app.state = REJECTED;
        app.message = message;
    }

    public static Map<String, Object> answer(boolean success, String code, String message, Object result) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", success);
        answer.put("resultCode", code);
        answer.put("resultMessage", message);
        answer.put("result", result);
        return answer;
    }

    /** An invoice application for the orders of "supplierOrder" (comma separated), known by its "markId". */
    public static Map<String, Object> addInvoice(String platform, Map<String, Object> params) {
        Object token = params.get("token");
        String markId = (String) params.get("markId");
        if (token != null && !TOKENS.containsValue(String.valueOf(token))) {
            return answer(false, "1001", "token无效", null);
        }
        if (markId == null || markId.isEmpty() || APPLICATIONS.containsKey(markId)) {
            return answer(false, "3302", "申请单号为空或重复: " + markId, null);
        }
        Application app = new Application(platform, markId, params);
        for (String orderId : app.orderIds()) {
            if (order(platform, orderId) == null) {
                return answer(false, "3304", "订单不存在: " + orderId, null);
            }
            boolean applied = APPLICATIONS.values().stream().anyMatch(a -> a.platform.equals(platform)
                    && !REJECTED.equals(a.state) && a.orderIds().contains(orderId));
            if (applied) {
                return answer(false, "2007", "订单已申请开票: " + orderId, null);
            }
        }
        APPLICATIONS.put(markId, app);
        return answer(true, "0001", "申请成功", markId);
    }

    /** The state of the application "markId"; once issued, its invoice. */
    public static Map<String, Object> queryInvoice(String platform, Map<String, Object> params) {
        Application app = APPLICATIONS.get(String.valueOf(params.get("markId")));
        if (app == null || !app.platform.equals(platform)) {
            return answer(false, "NOT_FOUND", "开票申请不存在", null);
        }
        return answer(true, app.state, app.message, app.invoice == null ? null : List.of(app.invoice));
    }

    /** The SKU lines of the invoice "invoiceId"/"invoiceCode". */
    public static Map<String, Object> queryInvoiceItem(Map<String, Object> params) {
        for (Application app : APPLICATIONS.values()) {
            if (app.invoice != null && app.invoice.get("invoiceId").equals(params.get("invoiceId"))
                    && app.invoice.get("invoiceCode").equals(params.get("invoiceCode"))) {
                return answer(true, "0000", "", Map.of("skuDetails", app.skuDetails));
            }
        }
        return answer(false, "NOT_FOUND", "发票不存在", null);
    }

    public static Map<String, Object> confirmReceived(String platform, String orderId) {
        Order order = order(platform, orderId);
        if (order == null) {
            return answer(false, "NOT_FOUND", "订单不存在: " + orderId, null);
        }
        order.state = RECEIVED;
        synchronized (CONFIRMATIONS) {
            CONFIRMATIONS.add(platform + "/" + orderId);
        }
        return answer(true, "0000", "", null);
    }
}
