/*
 * Decides which suppliers cannot leave purchase collaboration: it finds which requested suppliers
 * have an enabled collaboration record, gathers unconfirmed purchase order numbers for those, and
 * reports a reason for each supplier that is not enabled or still has such orders. The enabled
 * filter from getMustInactiveQFilter drives the first lookup.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 供应商停用协同前的校验：未启用协同、或仍有待供应商确认的协同采购订单时不可关闭
 */
final class PurSupplierCollInactiveHelper {

    /**
     * 可停用的协同注册供应商：仍在协同中的
     */
    public QFilter getMustInactiveQFilter() {
        return new QFilter("enable", "=", Boolean.TRUE);
    }

    /**
     * @return 不能关闭协同的供应商ID -> 原因（可关闭的不返回）
     */
    public Map<Long, String> querySupplierTryCloseInfo(Collection<Long> supplierIds) {
        Map<Long, String> resultMap = new HashMap<>(supplierIds.size());
        // Suppliers with an enabled record; any requested supplier outside this set gets the
        // not-enabled reason.
        Set<Long> collSupplierIds = new HashSet<>(supplierIds.size());
        QFilter collFilter = new QFilter("supplier.id", "in", supplierIds).and(getMustInactiveQFilter());
        QueryServiceHelper.query("pur_suppliercollinfo", "supplier.id supplierid", collFilter.toArray())
                .forEach(row -> collSupplierIds.add(row.getLong("supplierid")));
        Map<Long, StringBuilder> billNoMap = new HashMap<>(supplierIds.size());
        QFilter orderFilter = new QFilter("supplier.id", "in", collSupplierIds)
                .and("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal());
        // Orders come sorted by billno, so each joined list is in bill number order.
        for (DynamicObject order : QueryServiceHelper.query("pur_order", "supplier.id supplierid,billno", orderFilter.toArray(), "billno")) {
            StringBuilder billNos = billNoMap.computeIfAbsent(order.getLong("supplierid"), k -> new StringBuilder());
            // A comma is added before every number except the first, e.g. bills A and B give A,B.
            billNos.append(billNos.length() == 0 ? "" : ",").append(order.getString("billno"));
        }
        // Suppliers passing both checks get no entry, so an empty map means all may close.
        for (Long supplierId : supplierIds) {
            if (!collSupplierIds.contains(supplierId)) {
                resultMap.put(supplierId, ResManager.loadKDString("供应商未启用采购协同。",
                        "PurSupplierCollInactiveHelper_0", "scm-pur-business", new Object[0]));
            } else if (billNoMap.containsKey(supplierId)) {
                // The joined bill numbers fill the %s placeholder.
                resultMap.put(supplierId, ResManager.loadKDString("存在待供应商确认的协同采购订单：%s",
                        "PurSupplierCollInactiveHelper_1", "scm-pur-business", billNoMap.get(supplierId)));
            }
        }
        return resultMap;
    }
}
