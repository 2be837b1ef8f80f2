// Stand-in for the Kingdee Cosmic platform (kd.bos): BOTP links between saved bills, read from the "bf_src" link
// that a push leaves on each target bill and row (see ConvertServiceHelper).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.DataStore;

public class BFTrackerServiceHelper {

    /** Every link in the store: id = the target bill (row), sId = the source bill (row). */
    private static List<BFRow> links() {
        List<BFRow> links = new ArrayList<>();
        for (String entity : DataStore.entities()) {
            for (DynamicObject bill : DataStore.all(entity)) {
                Long billId = DynamicObject.toLong(bill.getPkValue());
                addLink(links, entity, billId, null, bill.get(ConvertServiceHelper.LINK));
                for (Object v : bill.getValues().values()) {
                    if (v instanceof DynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) v) {
                            addLink(links, entity, billId, DynamicObject.toLong(row.getPkValue()),
                                    row.get(ConvertServiceHelper.LINK));
                        }
                    }
                }
            }
        }
        return links;
    }

    private static void addLink(List<BFRow> links, String entity, Long billId, Long rowId, Object link) {
        if (link == null) {
            return;
        }
        String[] p = String.valueOf(link).split("\\|", -1);
        Long srcRow = p[3].isEmpty() ? null : Long.valueOf(p[3]);
        links.add(new BFRow(new BFRowId(entity, billId, rowId), new BFRowId(p[0], Long.valueOf(p[1]), srcRow)));
    }

    private static boolean sameTable(String entity, String other) {
        return DataStore.tableName(entity).equals(DataStore.tableName(other));
    }

    private static Set<Long> set(Long[] ids) {
        return ids == null ? new HashSet<>() : new HashSet<>(Arrays.asList(ids));
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = set(billIds);
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (BFRow l : links()) {
            if (sameTable(l.getId().getEntityNumber(), entityNumber) && ids.contains(l.getId().getBillId())) {
                result.computeIfAbsent(l.getSId().getEntityNumber(), k -> new HashSet<>()).add(l.getSId().getBillId());
            }
        }
        return result;
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = set(billIds);
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (BFRow l : links()) {
            if (sameTable(l.getSId().getEntityNumber(), entityNumber) && ids.contains(l.getSId().getBillId())) {
                result.computeIfAbsent(l.getId().getEntityNumber(), k -> new HashSet<>()).add(l.getId().getBillId());
            }
        }
        return result;
    }

    /** The direct source rows of the given target bills, by target bill id. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = set(billIds);
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (BFRow l : links()) {
            if (sameTable(l.getId().getEntityNumber(), entityNumber) && ids.contains(l.getId().getBillId())) {
                result.computeIfAbsent(l.getId().getBillId(), k -> new ArrayList<>()).add(l);
            }
        }
        return result;
    }

    /** The direct target rows of the given source bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = set(billIds);
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (BFRow l : links()) {
            if (sameTable(l.getSId().getEntityNumber(), entityNumber) && ids.contains(l.getSId().getBillId())) {
                result.computeIfAbsent(l.getSId().getBillId(), k -> new ArrayList<>()).add(l);
            }
        }
        return result;
    }

    /** The source rows of the given rows of target bills. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        Set<Long> bills = set(billIds);
        Set<Long> rows = set(entryIds);
        List<BFRow> result = new ArrayList<>();
        for (BFRow l : links()) {
            if (sameTable(l.getId().getEntityNumber(), entityNumber) && bills.contains(l.getId().getBillId())
                    && l.getId().getEntryId() != null && (rows.isEmpty() || rows.contains(l.getId().getEntryId()))) {
                result.add(l);
            }
        }
        return result;
    }

    /** The target rows made from the given rows of source bills. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        Set<Long> bills = set(billIds);
        Set<Long> rows = set(entryIds);
        List<BFRow> result = new ArrayList<>();
        for (BFRow l : links()) {
            if (sameTable(l.getSId().getEntityNumber(), entityNumber) && bills.contains(l.getSId().getBillId())
                    && l.getSId().getEntryId() != null && (rows.isEmpty() || rows.contains(l.getSId().getEntryId()))) {
                result.add(l);
            }
        }
        return result;
    }
}
