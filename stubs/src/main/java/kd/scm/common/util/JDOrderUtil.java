// Replacement for the supply-chain common library (kd.scm.common): JD orders (pbd_jdorder: number = JD order id,
// jdorderid = the parent order's id, paycode, state, markid and invoice fields) kept in step with JD, which the
// in-process platform stand-in plays. Invoice states map through EmalStatusUtil (type "3").
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcPlatformServer;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalStatusUtil;

public class JDOrderUtil {
    private static final String JD = EcPlatformEnum.ECPLATFORM_JD.getVal();

    public static DynamicObject getJdOrder(String jdOrderId) {
        return BusinessDataServiceHelper.loadSingle("pbd_jdorder", "", new QFilter("number", "=", jdOrderId).toArray());
    }

    /** isHasChildOrder ("true"/"false") and childOrders: each {jdOrderId, skus (sku ids)}. */
    public static Map<String, Object> getJdChildOrderIdMap(String token, String jdOrderId) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (EcPlatformServer.Order child : EcPlatformServer.childOrders(JD, jdOrderId)) {
            children.add(Map.of("jdOrderId", child.id, "skus", new ArrayList<>(child.skus.keySet())));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isHasChildOrder", String.valueOf(!children.isEmpty()));
        result.put("childOrders", children);
        return result;
    }

    /** Saves a pbd_jdorder per child order (with the pay code); gives sku number -> its child order's pk. */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> saveChildOrder(Map<String, Object> childJdOrderIdMap, String remittanceCode,
            DynamicObject jdOrder) {
        Map<String, Long> result = new HashMap<>();
        for (Map<String, Object> child : (List<Map<String, Object>>) childJdOrderIdMap.get("childOrders")) {
            String childId = (String) child.get("jdOrderId");
            DynamicObject childOrder = getJdOrder(childId);
            if (childOrder == null) {
                childOrder = BusinessDataServiceHelper.newDynamicObject("pbd_jdorder");
                childOrder.set("number", childId);
            }
            childOrder.set("jdorderid", jdOrder.getString("jdorderid"));
            childOrder.set("paycode", remittanceCode);
            SaveServiceHelper.save(new DynamicObject[] {childOrder});
            for (String sku : (List<String>) child.get("skus")) {
                result.put(sku, childOrder.getLong("id"));
            }
        }
        return result;
    }

    /** Old mall version: reads each order's invoice application from JD and writes its state and invoice. */
    @SuppressWarnings("unchecked")
    public static void updateJdInvoiceInfo(Set<String> jdOrderIds) {
        Map<String, EmalStatus> states = EmalStatusUtil.getNumberAndEstatusNames("3", JD);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_jdorder", "", new QFilter("number", "in", jdOrderIds).toArray());
        for (DynamicObject order : orders) {
            Map<String, Object> answer = EcPlatformServer.queryInvoice(JD, Map.of("markId", String.valueOf(order.get("markid"))));
            EmalStatus state = states.get(String.valueOf(answer.get("resultCode")));
            if (state != null) {
                order.set("invoicestate", state.getNumber());
            }
            order.set("invoiceresult", answer.get("resultMessage"));
            List<Map<String, Object>> invoices = (List<Map<String, Object>>) answer.get("result");
            if (invoices != null && !invoices.isEmpty()) {
                Map<String, Object> inv = invoices.get(0);
                order.set("invoiceid", inv.get("invoiceId"));
                order.set("invoicecode", inv.get("invoiceCode"));
                order.set("invoicedate", DateUtil.string2date((String) inv.get("invoiceDate"), "yyyy-MM-dd"));
                order.set("invoiceamount", new BigDecimal((String) inv.get("invoiceNakedAmount")));
                order.set("invoicetax", new BigDecimal((String) inv.get("invoiceTaxAmount")));
                order.set("invoicetaxamount", new BigDecimal((String) inv.get("invoiceAmount")));
                order.set("invaddress", inv.get("fileUrl"));
            }
        }
        SaveServiceHelper.save(orders);
    }

    /** Old mall version: writes each order's state as JD holds it. */
    public static void updateJdStateInfo(Set<String> jdOrderIds) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_jdorder", "", new QFilter("number", "in", jdOrderIds).toArray());
        for (DynamicObject order : orders) {
            EcPlatformServer.Order jdOrder = EcPlatformServer.order(JD, order.getString("number"));
            if (jdOrder != null) {
                order.set("state", jdOrder.state);
            }
        }
        SaveServiceHelper.save(orders);
    }

    /** Old mall version: confirms the receipt of each order; gives the failures, "order:message;" each, or "". */
    public static String confirmRecieve(Set<String> jdOrderIds) {
        StringBuilder failures = new StringBuilder();
        for (String jdOrderId : jdOrderIds) {
            Map<String, Object> answer = EcPlatformServer.confirmReceived(JD, jdOrderId);
            if (!Boolean.TRUE.equals(answer.get("success"))) {
                failures.append(jdOrderId).append(':').append(answer.get("resultMessage")).append(';');
            }
        }
        if (failures.length() == 0) {
            updateJdStateInfo(jdOrderIds);
        }
        return failures.toString();
    }
}
