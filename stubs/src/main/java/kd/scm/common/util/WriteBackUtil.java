// Replacement for the supply-chain common library (kd.scm.common): the partial-rejection (部分拒收) write-back. The
// purchase order rows (by poentryid) keep the numbers of the receive or stock-in bills that partly rejected them in
// "partrejbillno" (comma separated); "delete" takes the given bill numbers out, any other operation adds them.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class WriteBackUtil {

    public static void partRejWriteBack(List<Object> entryIds, List<Object> poEntryIds, List<BigDecimal> rejectQtys,
            List<String> inOrRevBillNos, String operation) {
        List<String> ids = new ArrayList<>();
        poEntryIds.forEach(id -> ids.add(String.valueOf(id)));
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("materialentry.partrejbillno", ids);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (!ids.contains(row.getString("poentryid"))) {
                    continue;
                }
                String old = row.getString("partrejbillno");
                Set<String> billNos = new LinkedHashSet<>();
                if (old != null && !old.isEmpty()) {
                    billNos.addAll(Arrays.asList(old.split(",")));
                }
                if ("delete".equals(operation)) {
                    billNos.removeAll(inOrRevBillNos);
                } else {
                    billNos.addAll(inOrRevBillNos);
                }
                row.set("partrejbillno", String.join(",", billNos));
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }
}
