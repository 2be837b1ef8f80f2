/*
 * Fills in missing business types on purchase receipt and return headers, and missing line types
 * on their entries, using preset types found by number in the basedata route. The public methods
 * chain upgradeData calls with &&, so the first missing preset type stops the remaining steps and
 * returns false. pProcessInfo collects progress text across the steps and is logged after each
 * count.
 */
package kd.scm.pur.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 收货/退货历史数据升级：单头补齐业务类型，分录补齐行类型
 */
public class LineTypeBussiTypeUpgradePluginUtils {

    private static final Log LOG = LogFactory.getLog(LineTypeBussiTypeUpgradePluginUtils.class);

    /**
     * 每次更新最大的条数
     */
    private static final int PAGE_SIZE = 500;

    /**
     * 物料类采购
     */
    private static final String BIZTYPE_PUR = "110";

    /**
     * 物料类采购退货
     */
    private static final String BIZTYPE_PUR_RETURN = "1101";

    /**
     * 物料类行类型
     */
    private static final String LINETYPE_MATERIAL = "010";

    /**
     * 采购收货/收货退货
     */
    public static boolean upgradeReceiptData(StringBuilder pProcessInfo, String dbKey) {
        // Receipt headers with fisreturn '0' get the purchase type and those with '1' get the
        // return type; then every entry with no line type gets the material line type.
        return upgradeData(pProcessInfo, dbKey, "t_pur_receipt", "fid", "fbusinesstypeid", "fisreturn = '0'",
                "t_bd_biztype", BIZTYPE_PUR)
                && upgradeData(pProcessInfo, dbKey, "t_pur_receipt", "fid", "fbusinesstypeid", "fisreturn = '1'",
                "t_bd_biztype", BIZTYPE_PUR_RETURN)
                && upgradeData(pProcessInfo, dbKey, "t_pur_receiptentry", "fentryid", "flinetypeid", "1=1",
                "t_bd_linetype", LINETYPE_MATERIAL);
    }

    /**
     * 入库退货
     */
    public static boolean upgradePurReturnData(StringBuilder pProcessInfo, String dbKey) {
        // Every return header with no type gets the return type, since the condition is 1=1.
        return upgradeData(pProcessInfo, dbKey, "t_pur_return", "fid", "fbusinesstypeid", "1=1",
                "t_bd_biztype", BIZTYPE_PUR_RETURN)
                && upgradeData(pProcessInfo, dbKey, "t_pur_returnentry", "fentryid", "flinetypeid", "1=1",
                "t_bd_linetype", LINETYPE_MATERIAL);
    }

    /**
     * 类型为空的行补齐为预置编码对应的类型
     */
    private static boolean upgradeData(StringBuilder pProcessInfo, String dbKey, String table, String pkField,
                                       String typeField, String condition, String typeTable, String typeNumber) {
        // The preset type is looked up first; if it is missing, nothing is updated and the
        // caller's chain stops.
        Long typeId = queryTypeId(typeTable, typeNumber);
        if (typeId == null) {
            pProcessInfo.append(ResManager.loadKDString("未找到预置类型：", "LineTypeBussiTypeUpgradePluginUtils_2",
                    "scm-pur-common")).append(typeTable).append(' ').append(typeNumber).append("\n");
            return false;
        }
        // A type counts as missing when it is null or 0; the parentheses keep the or from binding
        // to the extra condition.
        String sql = "select " + pkField + " from " + table + " where (" + typeField + " is null or " + typeField
                + " = 0) and " + condition;
        List<Object[]> idList = new ArrayList<>(16);
        try (DataSet totalData = DB.queryDataSet("LineTypeBussiTypeUpgradePluginUtils.upgradeData", new DBRoute(dbKey), sql)) {
            // Each parameter array holds the type id then the key, matching the two placeholders
            // of the update below in order.
            totalData.forEach(row -> idList.add(new Object[]{typeId, row.getLong(pkField)}));
        }
        int count = idList.size();
        pProcessInfo.append(table).append(": ").append(ResManager.loadKDString("获取总数据量", "LineTypeBussiTypeUpgradePluginUtils_1",
                "scm-pur-common")).append(count).append("\n");
        // The whole builder is logged, so lines from earlier steps repeat in each log entry.
        LOG.info(pProcessInfo.toString());

        DBRoute dbRoute = new DBRoute(dbKey);
        // Updates go in batches of 500: 1200 ids give batches 0 to 500, 500 to 1000 and 1000 to
        // 1200, and no ids means no batch.
        for (int from = 0; from < count; from += PAGE_SIZE) {
            DB.executeBatch(dbRoute, "update " + table + " set " + typeField + " = ? where " + pkField + " = ?",
                    idList.subList(from, Math.min(from + PAGE_SIZE, count)));
        }
        return true;
    }

    private static Long queryTypeId(String typeTable, String typeNumber) {
        // Always reads the basedata route, whatever dbKey the caller passes.
        try (DataSet dataSet = DB.queryDataSet("LineTypeBussiTypeUpgradePluginUtils.queryTypeId", new DBRoute("basedata"),
                "select fid from " + typeTable + " where fnumber = ?", new Object[]{typeNumber})) {
            // Returns the first matching fid, or null when no row has that number.
            return dataSet.hasNext() ? dataSet.next().getLong("fid") : null;
        }
    }
}
