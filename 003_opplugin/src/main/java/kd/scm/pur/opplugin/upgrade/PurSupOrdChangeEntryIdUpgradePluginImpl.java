/*
 * This step repairs purchase order change records whose forigin is '1'. It reads those change
 * headers, then their entries' fpoentryid values, then the t_pur_orderentry_a rows whose fentryid
 * matches one of those values. Each order row yields two pairs keyed by its fentryid: its
 * fpobillid for the change header and its fpoentryid for the change entry. The pairs are written
 * with batch updates in pages of 5000, with every header page before any entry page. upgrade
 * returns true unless it throws, and the caller turns an exception into a KDBizException.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PurSupOrdChangeEntryIdUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurSupOrdChangeEntryIdUpgradePluginImpl.class);

    /**
     * This is the maximum number of parameter rows sent in one executeBatch call.
     */
    private static int Page_Index_Max = 5000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbType, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            // pProcessInfo is filled only by upgrade() and by the catch block, and it is used for
            // error info; the log gets fixed start and end messages.
            result.setLog(ResManager.loadKDString("开始执行订单变更单分录id升级", "PurSupOrdChangeEntryIdUpgradePluginImpl_0", "scm-pur-opplugin",
                    new Object[0]));

            boolean upgradeResult = this.upgrade(dbType, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("执行订单变更单分录id结束", "PurSupOrdChangeEntryIdUpgradePluginImpl_1", "scm-pur-opplugin",
                    new Object[0]));

        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("执行订单变更单分录id升级异常", "PurSupOrdChangeEntryIdUpgradePluginImpl_2",
                    "scm-pur-opplugin", new Object[0]);
            // The full exception goes to the warn log before the accumulated text is rethrown.
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }

        return result;
    }

    private boolean upgrade(String dbType, StringBuilder pProcessInfo) {

        // This route is used only for the update batches; the three reads below go through
        // DBRoute.of("pur").
        DBRoute dbRoute = new DBRoute(dbType);

        String ordChangeSql = "select fid from t_pur_ordchange_a where forigin = '1'";
        List<String> ordChangeIds = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), ordChangeSql)) {
            for (Row row : dataSet) {
                ordChangeIds.add(row.getString("fid"));
            }
        }

        // With no matching headers or entries there is nothing to rewrite, so the method reports
        // success.
        if (ordChangeIds.isEmpty()) {
            return true;
        }

        StringBuilder ordChangeEntrySql =
                new StringBuilder("select fpoentryid from t_pur_ordchangentry_a where fid in (");
        this.spliceSql(ordChangeEntrySql, ordChangeIds);
        List<String> ordEntryIds = new ArrayList<>();

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), ordChangeEntrySql.toString())) {
            for (Row row : dataSet) {
                ordEntryIds.add(row.getString("fpoentryid"));
            }
        }

        if(ordEntryIds.isEmpty()){
            return true;
        }

        List<Object[]> entryParams = new ArrayList<>(ordEntryIds.size() * 2);
        List<Object[]> headParams = new ArrayList<>(ordEntryIds.size() * 2);

        StringBuilder orderEntrySql = new StringBuilder(
            "select fid,fentryid,fpobillid,fpoentryid from t_pur_orderentry_a where fentryid in (");


        this.spliceSql(orderEntrySql, ordEntryIds);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), orderEntrySql.toString())) {
            for (Row row : dataSet) {
                // Each pair is (new, old): the order row's fpoentryid replaces any change entry
                // fpoentryid equal to this row's fentryid.
                entryParams.add(new Object[] {row.getString("fpoentryid"), row.getString("fentryid")});
                // The header pair is keyed by the same fentryid, so its lookup must run while the
                // change entries still hold that value.
                headParams.add(new Object[] {row.getString("fpobillid"), row.getString("fentryid")});
            }
        }

        // This is ceiling division; for example, 12001 pairs give 2 full pages plus 1, so
        // pageCount is 3.
        int pageCount = entryParams.size() / Page_Index_Max;
        if (entryParams.size() % Page_Index_Max != 0) {
            pageCount++;
        }

        pProcessInfo.append(ResManager.loadKDString("获取需更新分录总量：{0}", "PurSupOrdChangeEntryIdUpgradePluginImpl_3", "scm-pur-opplugin",
                new Object[] {entryParams.size()}));

        List<Object[]> headParamsSubList;
        List<Object[]> entryParamsSubList;

        // Headers go first because updateOrdChangeOrderId finds them through
        // t_pur_ordchangentry_a.fpoentryid, which the entry loop later overwrites.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            // The last page is cut at the list size; with 12001 pairs, page 2 covers [10000,
            // 12001).
            if ((pageIndex + 1) * Page_Index_Max > headParams.size()) {

                headParamsSubList = headParams.subList(pageIndex * Page_Index_Max, headParams.size());

            } else {
                headParamsSubList = headParams.subList(pageIndex * Page_Index_Max,
                    (pageIndex + 1) * Page_Index_Max);
            }
            if (!headParamsSubList.isEmpty()) {
                this.updateOrdChangeOrderId(dbRoute, headParamsSubList);
            }
        }

        // Both lists have the same size, so this loop runs the same page bounds as the header
        // loop.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            if ((pageIndex + 1) * Page_Index_Max > entryParams.size()) {

                entryParamsSubList = entryParams.subList(pageIndex * Page_Index_Max, entryParams.size());

            } else {
                entryParamsSubList = entryParams.subList(pageIndex * Page_Index_Max,
                    (pageIndex + 1) * Page_Index_Max);
            }
            if (!entryParamsSubList.isEmpty()) {
                this.updateOrdChangeOrderEntryId(dbRoute, entryParamsSubList);
            }
        }

        return true;
    }

    /**
     * This closes an "in (" clause by joining the non-blank ids with commas. For example,
     * ["11","","12"] appends "11,12)".
     */
    private void spliceSql(StringBuilder sql, List<String> ids) {
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if(StringUtils.isNotBlank(id)){
                sql.append(id);
                if (i != ids.size() - 1) {
                    sql.append(",");
                }
            }
        }
        // This removes a comma left behind when the last id is blank; for example, ["11",""] first
        // gives "11," and then "11)".
        if (sql.toString().endsWith(",")) {
            sql.setLength(sql.length() - 1);
        }
        sql.append(")");
    }

    private void updateOrdChangeOrderId(DBRoute dbRoute, List<Object[]> headParamsSubList) {
        // Each pair sets fpobillid on every header that owns an entry still pointing at the given
        // order entry id.
        String updateSql =
                "update t_pur_ordchange_a set fpobillid = ? where fid in (select fid from t_pur_ordchangentry_a where fpoentryid = ?)";
        DB.executeBatch(dbRoute, updateSql, headParamsSubList);
    }

    private void updateOrdChangeOrderEntryId(DBRoute dbRoute, List<Object[]> entryParamsSubList) {
        // This rewrites every change entry holding the old id, so entries sharing one fentryid all
        // change in a single statement.
        String updateSql = "update t_pur_ordchangentry_a set fpoentryid = ? where fpoentryid = ?";
        DB.executeBatch(dbRoute, updateSql, entryParamsSubList);
    }

}
