/*
 * Recomputes the header tax total (fsumtax) of every T_PUR_CHECK bill as the sum of its
 * T_PUR_CHECKENTRY2 entry taxes, as a step run before the upgrade SQL. beforeExecuteSqlWithResult
 * drives upgrade, which loads all bill ids from the "pur" route and walks them in pages of 200.
 * For each page, sumTaxByBill runs a join query and folds its rows into one sum per bill id, and
 * updateData writes those sums back in one batch through the route named by dbKey. Progress text
 * builds up in a shared StringBuilder that ends in the result log or error info.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 采购协同对账单单头税额合计取分录税额求和旧数据升级
 */
public class PurSumTaxUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurSumTaxUpgradePlugin.class);

    /**
     * Of the four arguments only dbKey is read; it selects the database for the updates. Any
     * exception is logged and rethrown as KDBizException, so an error stops the upgrade instead of
     * returning a failed result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行采购协同对账单单头税额合计取分录税额求和旧数据升级。", "PurSumTaxUpgradePlugin_1", "scm-pur-opplugin", new Object[0]));

            // 执行旧数据升级
            boolean upgradeResult = upgrade(pProcessInfo, dbKey);

            // 升级结果
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                // The progress text becomes the error info only when upgrade returns false.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级执行完毕。", "PurSumTaxUpgradePlugin_2", "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            // The error info keeps the progress lines gathered so far, followed by the exception
            // message.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常。", "PurSumTaxUpgradePlugin_3", "scm-pur-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }


    /**
     * 旧数据升级
     *
     */
    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        // 每页处理200条
        int pageSize = 200;
        // Reads go through the fixed "pur" route, while updates use the dbKey route built per page
        // below.
        DBRoute dbRoute = new DBRoute("pur");
        String sqlAll = "select fid from T_PUR_CHECK order by fid";
        try (DataSet idDataSet = DB.queryDataSet("PurSumTaxUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
            List<Object> idList= new ArrayList<>();
            idDataSet.forEach(row ->{
                // All ids are held in memory at once, sorted by fid, so paging is done on this
                // list and not in SQL.
                idList.add(row.getLong("fid"));
            });
            pProcessInfo.append(ResManager.loadKDString("获取总数据量。", "PurSumTaxUpgradePlugin_4", "scm-pur-opplugin", new Object[0])).append(idList.size()).append("\n");
            int count = idList.size();
            // Ceiling division: 450 ids give 450 / 200 = 2, plus 1 for the remaining 50, so 3
            // pages.
            int totalPages = count / pageSize;
            if (count % pageSize != 0) {
                totalPages++; // 加一页处理剩余的元素
            }
           for (int pageIndex = 0; pageIndex < totalPages; pageIndex++){
               List<Object> subIdList;
               // The last page is clipped to the list end; for 450 ids page 2 takes subList(400,
               // 450).
               if ((pageIndex + 1) * pageSize > idList.size()) {
                   subIdList = idList.subList(pageIndex * pageSize, idList.size());
               } else {
                   subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
               }
               if (subIdList.isEmpty()) {
                   continue;
               }
               // The ids are longs, so they are inlined directly as a comma-separated IN list of
               // at most 200 values.
               String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
               String sql = "select a.fid,a.fsumtax,b.fentryid,b.ftax from T_PUR_CHECK a "
                       + " inner join T_PUR_CHECKENTRY2 b on a.fid = b.fid where a.fid in ("+ids+")"
                       + "  order by a.fid";
               // Bills with no entry rows drop out of the inner join, so their fsumtax is never
               // updated.
               Map<Long, BigDecimal> sqlParms = sumTaxByBill(dbRoute, sql);
               //跨库,切换数据库
               DBRoute updateRoute = new DBRoute(dbKey);
               //更新参数
               List<Object[]> parms = new ArrayList<>(sqlParms.size());
               for (Map.Entry<Long, BigDecimal> entry : sqlParms.entrySet()) {
                   // Value first, key second, matching the placeholder order in "set fsumtax = ?
                   // where fid = ?".
                   Object[] parm = new Object[2];
                   parm[0] = entry.getValue();
                   parm[1] = entry.getKey();
                   parms.add(parm);
               }
               if (parms.isEmpty()) {
                   return true;
               }
               updateData(updateRoute, parms);
           }
            return true;
        }
    }

    /**
     * Keeps one running sum and stores it in the map whenever fid changes, which relies on the
     * query's order by a.fid keeping each bill's rows together. Example: rows (1, 5), (1, 3), (2,
     * null) give {1=8, 2=0}.
     */
    private Map<Long, BigDecimal> sumTaxByBill(DBRoute dbRoute, String sql) {
        Map<Long, BigDecimal> sqlParms = new HashMap<>();
        long billId = 0L;
        BigDecimal tax;
        BigDecimal sumTax = BigDecimal.ZERO;
        // 查询单据数据
        try (DataSet dataSet = DB.queryDataSet("PurSumTaxUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
            if (dataSet == null) {
                return sqlParms;
            }
            Iterator<Row> iterator = dataSet.iterator();
            if (!iterator.hasNext()) {
                sqlParms.put(billId, sumTax);
                return sqlParms;
            }
            // 取第一条数据
            Row row = iterator.next();
            billId = row.getLong("fid");
            if (billId == row.getLong("fid")) {
                tax = row.getBigDecimal("ftax");
                if (tax != null) {
                    sumTax = sumTax.add(tax);
                }
            } else {
                sqlParms.put(billId, sumTax);
                billId = row.getLong("fid");
                sumTax = row.getBigDecimal("ftax");
            }
            if (!iterator.hasNext()) {
                sqlParms.put(billId, sumTax);
                return sqlParms;
            }
            // The first row was consumed above, so the loop starts from the second row.
            do {
                row = iterator.next();
                if (billId == row.getLong("fid")) {
                    tax = row.getBigDecimal("ftax");
                    if (tax != null) {
                        sumTax = sumTax.add(tax);
                    }
                } else {
                    sqlParms.put(billId, sumTax);
                    billId = row.getLong("fid");
                    tax = row.getBigDecimal("ftax");
                    // A null tax on a new bill's first row starts its sum at zero rather than
                    // null.
                    sumTax = tax != null ? tax : BigDecimal.ZERO;
                }
            } while (iterator.hasNext());
            // The last bill never sees an fid change, so its sum is stored here after the loop.
            sqlParms.put(billId, sumTax);
            return sqlParms;
        }
    }

    /**
     * 批量更新
     *
     */
    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        // 批量更新
        DB.executeBatch(dbRoute, "update T_PUR_CHECK set fsumtax = ? where fid = ?", parms);
    }
}
