// Replacement for the supply-chain common library (kd.scm.common): the save of purchase returns (pur_return) that come
// from the ERP through the integration. A return's rows write to the order rows they name in poentryid: the returned
// quantity to suminstockretqty, and to sumrefundqty when the return's replenishtype is "1", with base quantities.
// beforeAddEntity takes the stored version of each bill off (a re-save counts once); afterAddEntity adds the bills
// as saved, from their data (heads by lower-case billno, rows by "<billno>_<seq>").
package kd.scm.common.isc.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;

public class PurReturnSaveUtil {
    private final Map<String, BigDecimal> retQtys = new HashMap<>();
    private final Map<String, BigDecimal> refundQtys = new HashMap<>();

    public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        List<Object> ids = new ArrayList<>();
        bills.forEach(bill -> ids.add(bill.getPkValue()));
        for (DynamicObject stored : BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("pur_return"))) {
            for (DynamicObject row : stored.getDynamicObjectCollection("materialentry")) {
                collect(row.getString("poentryid"), row.getBigDecimal("qty").abs().negate(),
                        stored.getString("replenishtype"));
            }
        }
        writeBack();
    }

    public void afterAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        entryDataMap.forEach((key, row) -> {
            Map<String, Object> head = headDataMap.get(key.substring(0, key.lastIndexOf('_')));
            collect(row.get("poentryid") == null ? null : String.valueOf(row.get("poentryid")),
                    DynamicObject.toBigDecimal(row.get("qty")).abs(),
                    head == null ? null : String.valueOf(head.get("replenishtype")));
        });
        writeBack();
    }

    private void collect(String poEntryId, BigDecimal qty, String replenishType) {
        if (poEntryId != null && !poEntryId.trim().isEmpty()) {
            retQtys.merge(poEntryId, qty, BigDecimal::add);
            if ("1".equals(replenishType)) {
                refundQtys.merge(poEntryId, qty, BigDecimal::add);
            }
        }
    }

    private void writeBack() {
        if (retQtys.isEmpty()) {
            return;
        }
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.qty", retQtys.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                add(row, "suminstockret", retQtys.get(poEntryId));
                add(row, "sumrefund", refundQtys.get(poEntryId));
            }
        }
        OrderUtil.updateOrderCfmStatusByOrders(orders);
        retQtys.clear();
        refundQtys.clear();
    }

    private static void add(DynamicObject row, String field, BigDecimal qty) {
        if (qty != null) {
            BigDecimal sum = row.getBigDecimal(field + "qty").add(qty);
            row.set(field + "qty", sum);
            row.set(field + "baseqty", CommonUtil.getDesQtyConv(row.getDynamicObject("material"),
                    row.getDynamicObject("unit"), sum, row.getDynamicObject("basicunit")));
        }
    }
}
