// Replacement for the supply-chain common library (kd.scm.common): write-back of the mall (商城) orders from the
// bills of their purchase orders: the order rows that the bill's rows name in poentryid pass their quantities on to the
// mall order rows they were made from (OrderUtil.updateMalOrderByOrder).
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MalOrderWriteBackUtil {

    public static void writeBackMalOrder(DynamicObject[] bills) {
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (poEntryId != null && !poEntryId.trim().isEmpty()) {
                    poEntryIds.add(poEntryId);
                }
            }
        }
        if (!poEntryIds.isEmpty()) {
            OrderUtil.updateMalOrderByOrder(OrderUtil.getOrdersByPoEntryIdS("materialentry.srcentryid", poEntryIds));
        }
    }
}
