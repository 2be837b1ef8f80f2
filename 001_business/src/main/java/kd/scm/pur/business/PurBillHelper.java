/*
 * Groups list selections into bill id to entry ids, then checks those entries against their bills.
 * assembleBillOfEntry produces the checkMap shape that verifyRowTarget expects, and
 * verifyRowTarget loads billstatus and the entry status for all bills in a single query.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购单据公用方法
 */
public final class PurBillHelper {

    /**
     * 按单据分组所选行的分录id
     *
     * @param selectedRows 所选行
     * @return 单据id为key，分录id为value
     */
    public static Map<Long, Collection<Long>> assembleBillOfEntry(List<ListSelectedRow> selectedRows) {
        Map<Long, Collection<Long>> billOfEntry = new LinkedHashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Both keys go through String.valueOf before Long.valueOf, so keys held as Long or
            // numeric String both parse, while a null or non-numeric key throws
            // NumberFormatException. Example: rows (1,10), (1,11), (2,20) give {1=[10,11], 2=[20]}
            // in selection order.
            billOfEntry.computeIfAbsent(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), k -> new ArrayList<>())
                    .add(Long.valueOf(String.valueOf(row.getEntryPrimaryKeyValue())));
        }
        return billOfEntry;
    }

    /**
     * 校验单据的分录能否继续执行后续业务：单据已审核且分录未关闭
     *
     * @param entityKey 单据实体
     * @param entryKey  分录标识
     * @param checkMap  单据id为key，分录id为value
     * @return 分录id为key，校验结果为value
     */
    public static Map<Long, Boolean> verifyRowTarget(String entityKey, String entryKey,
            Map<Long, Collection<Long>> checkMap) {
        Map<Long, Boolean> result = new HashMap<>(checkMap.size());
        // Every requested entry starts as FALSE, so an entry whose bill or row is not found stays
        // not passable.
        checkMap.values().forEach(entryIds -> entryIds.forEach(entryId -> result.put(entryId, Boolean.FALSE)));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "billstatus," + entryKey + ".entrystatus",
                new QFilter[] {new QFilter("id", "in", checkMap.keySet())});
        for (DynamicObject bill : bills) {
            Collection<Long> entryIds = checkMap.get(bill.getLong("id"));
            // Following the method contract, billstatus C counts as audited and entrystatus B as
            // closed; both must hold for TRUE.
            boolean audited = "C".equals(bill.getString("billstatus"));
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (entryIds.contains(row.getLong("id"))) {
                    result.put(row.getLong("id"), audited && !"B".equals(row.getString("entrystatus")));
                }
            }
        }
        return result;
    }
}
