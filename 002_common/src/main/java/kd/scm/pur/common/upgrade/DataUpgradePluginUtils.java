/*
 * Runs one-off data upgrades on purchase tables by reading candidate rows, splitting them into
 * pages of 500 and writing each page with a parameterised batch update. It sets the discount type
 * on entry tables, copies price and amount into actual-check columns, fills a missing stock
 * organization with the root organization, copies check bill numbers onto invoice entries, and
 * fills invoice detail type, currency and company names. Every public method follows the same
 * order: query all rows, append a localized count to the caller's pProcessInfo and log it, then
 * page through the in-memory list. The same StringBuilder is appended to across calls, so each log
 * line repeats every earlier count.
 */
package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * All members are static and hold no mutable state. Every public entry point returns true once its
 * loops finish, and the shown code never returns false.
 */
public class DataUpgradePluginUtils {

    /**
     * Receives the whole accumulated pProcessInfo text after each row count is appended.
     */
    private static final Log LOG = LogFactory.getLog(DataUpgradePluginUtils.class);

    /**
     * 每次抓取最大的条数
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Loads the count label from a resource key so it appears in the current language. Callers
     * append the row count right after it.
     */
    private static String getTotalNumTips() {
        return ResManager.loadKDString("获取总数据量", "DataUpgradePluginUtils_1", "scm-pur-common");
    }

    /**
     * Runs the private overload over twelve entry/header table pairs in a fixed order. Each pair
     * gets its own count line in pProcessInfo. Both check entry tables share T_PUR_CHECK_A, and
     * both invoice entry tables share T_PUR_INVOICE_A. T_PUR_ORDERCHECK is joined to
     * T_PUR_ORDER_A.
     */
    public static boolean upgradeDiscounttype(String dbKey, StringBuilder pProcessInfo, Date beginDate) {

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_ORDCHANGENTRY", "T_PUR_ORDCHANGE_A",
                beginDate);

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_ORDERENTRY", "T_PUR_ORDER_A",
                beginDate);// 订货

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_SALOUTSTOCKENTRY", "T_PUR_SALOUTSTOCK_A",
                beginDate);

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_RECEIPTENTRY", "T_PUR_RECEIPT_A",
                beginDate);

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_INSTOCKENTRY", "T_PUR_INSTOCK_A",
                beginDate);

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_RETURNENTRY", "T_PUR_RETURN_A",
                beginDate);

        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_REQUESTENTRY", "T_PUR_REQUEST_A",
                beginDate);
        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_CHECKENTRY", "T_PUR_CHECK_A",
                beginDate);
        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_CHECKENTRY2", "T_PUR_CHECK_A",
                beginDate);
        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_INVOICENTRY", "T_PUR_INVOICE_A",
                beginDate);
        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_INVOICENTRY2", "T_PUR_INVOICE_A",
                beginDate);
        upgradeDiscounttype(pProcessInfo, dbKey, "T_PUR_ORDERCHECK", "T_PUR_ORDER_A",
                beginDate);
        return true;
    }

    /**
     * 更新函数 根据时间创建时间过滤
     */
    private static boolean upgradeDiscounttype(StringBuilder pProcessInfo, String dbKey,
                                               String table,
                                               String joinTable,
                                               Date beginDate) {
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sb = new StringBuilder();
        // The header table is joined only so its fcreatetime can be filtered. When a date is
        // given, an entry with no matching header has a NULL createtime and fails the >= test in
        // SQL.
        sb.append("select t1.fentryId from ").append(table).append(" t1 ")
                .append(" left join ")
                .append(joinTable).append(" t2 ")
                .append(" on t1.fid=t2.fid ")
                .append(" where ");
        // Matches entries with a non-zero rate whose discount type holds the literal text 'NULL'
        // or a single space. A real SQL NULL does not match either comparison.
        sb.append(" t1.FDctRate!=0 and (t1.fdiscounttype='NULL' OR fdiscounttype=' ')");
        // Stays null when beginDate is null, so every entry that matches the rate and type test is
        // selected regardless of creation time.
        Object[] params = null;

        if (beginDate != null) {
            //过滤条件
            sb.append(" and t2.fcreatetime >=?");
            params = new Object[]{beginDate};
        }
        //查询全部
        try (DataSet totalData = DB.queryDataSet("PurDiscountTypeUpgradePluginImpl.beforeExecuteSqlWithResult", dbRoute, sb.toString(), params)) {
            // Every matching id is held in memory before any update is sent. Ids are stored as
            // strings and parsed back to long when the batch parameters are built.
            List<String> idList = new ArrayList<>(16);
            totalData.forEach(row -> {
                idList.add(String.valueOf(row.getLong("fentryId")));
            });
            int count = idList.size();
            pProcessInfo.append(getTotalNumTips()).append(count).append("\n");
            LOG.info(pProcessInfo.toString());

            // Rounds up to whole pages. Example: 1201 ids give 1201/500 = 2 with remainder 201, so
            // 3 pages. A count of 0 gives 0 pages, and no update runs.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<String> subIdList;
                // This branch handles the last, partial page. For 1201 ids on page index 2,
                // (2+1)*500 = 1500 > 1201, so the slice is 1000..1201 and subList never reads past
                // the end.
                if ((pageIndex + 1) * PAGE_SIZE > count) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    List<Object[]> parms = new ArrayList<>(PAGE_SIZE);
                    for (Object idItem : subIdList) {
                        // Every selected entry gets the same value "A". The order matches the
                        // update's placeholders: value first, then FEntryID.
                        Object[] parm = {"A", Long.parseLong(idItem.toString())};
                        parms.add(parm);
                    }
                    if (parms.isEmpty()) {
                        return true;
                    }
                    // 更新分录折扣方式
                    dbRoute = new DBRoute(dbKey);
                    updateDiscounttype(dbRoute, parms, table);
                }
            }
        }
        return true;
    }

    private static void updateDiscounttype(DBRoute dbRoute, List<Object[]> parms,
                                           String entryTable) {
        // The table name is concatenated into the SQL. It only comes from the constant names
        // passed by the public method.
        DB.executeBatch(dbRoute,
                "update " + entryTable + " set fdiscounttype = ? where FEntryID = ?", parms);
    }

    /**
     * Applies the actual-check copy to the two second-level entry tables, check and invoice, each
     * joined to its own header table for the date filter.
     */
    public static Boolean upgradeActcheckpriceOrAmount(String dbKey, StringBuilder pProcessInfo,
                                                       Date beginDate) {
        upgradeActcheckpriceOrAmount(pProcessInfo, dbKey, "T_PUR_CHECKENTRY2", "T_PUR_CHECK_A",
                beginDate);
        upgradeActcheckpriceOrAmount(pProcessInfo, dbKey, "T_PUR_INVOICENTRY2", "T_PUR_INVOICE_A",
                beginDate);
        return true;
    }

    /**
     * 更新函数 根据时间创建时间过滤
     */
    private static boolean upgradeActcheckpriceOrAmount(StringBuilder pProcessInfo, String dbKey,
                                                        String table,
                                                        String joinTable,
                                                        Date beginDate) {
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sb = new StringBuilder();
        // Apart from the optional creation-date filter, every entry row is selected. The "where
        // 1=1" lets the date clause always start with "and".
        sb.append("select t1.fentryId,t1.FAmount,t1.FPrice from ").append(table).append(" t1 ")
                .append(" left join ")
                .append(joinTable).append(" t2 ")
                .append(" on t1.fid=t2.fid ")
                .append(" where 1=1 ");
        Object[] params = null;

        if (beginDate != null) {
            //过滤条件
            sb.append(" and t2.fcreatetime >=?");
            params = new Object[]{beginDate};
        }
        //查询全部
        try (DataSet totalData = DB.queryDataSet("PurDiscountTypeUpgradePluginImpl.beforeExecuteSqlWithResult", dbRoute, sb.toString(), params)) {
            // Unlike the discount-type pass, the full update parameters are built during the read.
            // Each page is therefore a ready subList view passed straight to executeBatch.
            List<Object[]> idList = new ArrayList<>(16);
            totalData.forEach(row -> {
                BigDecimal amount = row.getBigDecimal("FAmount");
                BigDecimal price = row.getBigDecimal("FPrice");
                // The actual-check price and amount are set to the row's existing FPrice and
                // FAmount unchanged. The array order (price, amount, entry id) matches the three
                // placeholders in the update.
                BigDecimal actcheckprice = price;
                BigDecimal actcheckamount = amount;
                Object[] parm = {actcheckprice, actcheckamount,
                        row.getLong("fentryId")};
                idList.add(parm);
            });
            int count = idList.size();
            pProcessInfo.append(getTotalNumTips()).append(count).append("\n");
            LOG.info(pProcessInfo.toString());

            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object[]> subIdList;
                if ((pageIndex + 1) * PAGE_SIZE > count) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    // 更新实际对账单价和金额
                    dbRoute = new DBRoute(dbKey);
                    updateActcheckpriceOrAmount(dbRoute, subIdList, table);
                }
            }
        }
        return true;
    }

    private static void updateActcheckpriceOrAmount(DBRoute dbRoute, List<Object[]> parms,
                                                    String entryTable) {
        DB.executeBatch(dbRoute, "update " + entryTable
                + " set factcheckprice = ? , factcheckamount = ?  where FEntryID = ?", parms);
    }

    /**
     * Gives every supplier stock row whose organization is null or 0 the root organization id.
     * There is no date filter, and the table name is fixed.
     */
    public static Boolean upgradePurStockOrg(String dbKey,
                                             StringBuilder pProcessInfo) {
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,forgid from t_pur_supplierstock  where forgid is null or forgid=0");
        // The root organization id is fetched once before the query, and the same value is put
        // into every parameter row.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        try (DataSet totalData = DB.queryDataSet("PurStockListUpgradePluginImpl.upgradePurStockOrg", dbRoute, sb.toString())) {
            List<Object[]> idList = new ArrayList<>(16);
            totalData.forEach(row -> {
                Long fid = row.getLong("fid");
                // The order matches "set forgid = ? where FID = ?": organization id first, then
                // the row id.
                Object[] parm = {rootOrgId, fid};
                idList.add(parm);
            });
            int count = idList.size();
            pProcessInfo.append(getTotalNumTips()).append(count).append("\n");
            LOG.info(pProcessInfo.toString());

            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object[]> subIdList;
                if ((pageIndex + 1) * PAGE_SIZE > count) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    // 用根组织补齐缺失的组织
                    dbRoute = new DBRoute(dbKey);
                    upgradePurStockOrg(dbRoute, subIdList, "t_pur_supplierstock");
                }
            }
        }
        return true;
    }

    private static void upgradePurStockOrg(DBRoute dbRoute, List<Object[]> subIdList, String table) {
        DB.executeBatch(dbRoute, "update " + table + " set forgid = ? where FID = ?", subIdList);
    }

    /**
     * Unlike the passes above, the invoice header query runs on the dbKey route. The same route is
     * used for the check-number lookup and the update.
     */
    public static Boolean updateInvoiceCheckNo(String dbKey, StringBuilder pProcessInfo,
                                               Date beginDate) {

        DBRoute dbRoute = new DBRoute(dbKey);
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.fid from ").append("t_pur_invoice").append(" t1 ")
                .append(" left join ")
                .append("t_pur_invoice_a").append(" t2 ")
                .append(" on t1.fid=t2.fid ");
        Object[] params = null;
        sb.append("where 1=1");

        if (beginDate != null) {
            //过滤条件
            sb.append(" and t2.fcreatetime >=?");
            params = new Object[]{beginDate};
        }
        //查询全部
        try (DataSet totalData = DB.queryDataSet("PurInvoiceCheckNoUpgradePluginImpl.updateInvoiceCheckNo", dbRoute, sb.toString(), params)) {
            List<Long> idList = new ArrayList<>(16);
            totalData.forEach(row -> {
                Long fid = row.getLong("fid");
                idList.add(fid);
            });
            int count = idList.size();
            pProcessInfo.append(getTotalNumTips()).append(count).append("\n");
            LOG.info(pProcessInfo.toString());

            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Long> subIdList;
                if ((pageIndex + 1) * PAGE_SIZE > count) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    // Check numbers are resolved one page of invoice ids at a time. A page whose
                    // invoices have no traceable check bill produces an empty list, and the update
                    // is skipped.
                    List<Object[]> updateParams = getPurInvoiceCheckNo(subIdList, dbRoute);
                    if (!CollectionUtils.isEmpty(updateParams)) {
                        // 更新发票数据
                        upgradePurInvoiceCheckNo(dbRoute, updateParams, "t_pur_invoicentry2_a");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses BOTP tracking to find the source bills of the given invoice ids under the "scp_invoice"
     * entity. It maps each tracked invoice entry id to its source bill id, loads those bills'
     * numbers from t_pur_check, and returns {checkBillNo, entryId} pairs.
     */
    private static List<Object[]> getPurInvoiceCheckNo(List<Long> subIdList, DBRoute dbRoute) {
        Map<Long, List<BFRow>> map = BFTrackerServiceHelper.findDirtSourceBills("scp_invoice", subIdList.toArray(new Long[0]));
        Map<Long, Long> mapEntry = new HashMap<>(8);
        //获取采购发票分录id和采购对账id的对应关系
        for (Map.Entry<Long, List<BFRow>> entry : map.entrySet()) {
            List<BFRow> value = entry.getValue();
            for (BFRow bfrow : value) {
                // Tracking rows with no target id or no source id are skipped. If an entry has
                // several source rows, the last one put into the HashMap wins.
                if (bfrow.getId() == null || bfrow.getSId() == null) {
                    continue;
                }
                mapEntry.put(bfrow.getId().getEntryId(), bfrow.getSId().getBillId());
            }
        }
        List<Object[]> updateParams = new ArrayList<>(16);
        // Returning early keeps the IN clause from being empty. With no values, deleteCharAt would
        // remove the opening parenthesis instead of a comma.
        if (mapEntry.isEmpty()) {
            return updateParams;
        }
        //查询采购对账单号
        StringBuilder sbpurcheck = new StringBuilder();
        sbpurcheck.append("select t1.fid,t1.fbillno from ").append("t_pur_check t1");
        sbpurcheck.append(" where 1=1 ");
        sbpurcheck.append(" and t1.fid in (");
        // Source bill ids can repeat when several entries trace to the same check bill. Each one
        // still gets its own placeholder, and the duplicates do not change the IN result.
        Object[] purCheckParams = mapEntry.values().toArray();
        for (Object obj : purCheckParams) {
            sbpurcheck.append("?,");
        }
        // Removes the trailing comma left by the placeholder loop. Example: three ids give
        // "?,?,?," and then "?,?,?".
        sbpurcheck.deleteCharAt(sbpurcheck.length() - 1);
        sbpurcheck.append(")");
        Map<Long, String> mapPurCheckEntry = new HashMap<>(8);
        try (DataSet checkData = DB.queryDataSet("PurInvoiceCheckNoUpgradePluginImpl.updateInvoiceCheckNo1", dbRoute, sbpurcheck.toString(), purCheckParams)) {
            checkData.forEach(row -> {
                Long fid = row.getLong("fid");
                String checkBillNo1 = row.getString("fbillno");
                mapPurCheckEntry.put(fid, checkBillNo1);
            });
        }
        for (Map.Entry<Long, Long> entry : mapEntry.entrySet()) {
            Long entryId = entry.getKey();
            Long checkBillId = entry.getValue();
            String checkBillNo = mapPurCheckEntry.get(checkBillId);
            // Entries whose source bill id was not found in t_pur_check get no update row, so
            // their fcheckbillno keeps its current value.
            if (checkBillNo != null) {
                Object[] parm = {checkBillNo, entryId};
                updateParams.add(parm);
            }
        }
        return updateParams;
    }

    private static void upgradePurInvoiceCheckNo(DBRoute dbRoute, List<Object[]> subIdList,
                                                 String table) {
        DB.executeBatch(dbRoute, "update " + table + " set fcheckbillno = ? where fentryid = ?", subIdList);
    }

    /**
     * Reads every invoice header with no date filter. For each one it writes the same invoice type
     * id, the header's currency, the organization's firm name and the business partner's name onto
     * t_pur_invoicedetail, keyed by the header fid.
     */
    public static Boolean updateInvoiceInvoiceType(String dbKey, StringBuilder pProcessInfo) {
        // Looked up once for the whole run. It is 0 when no type with that number exists, and 0 is
        // then written to every row.
        Long invoiceTypeid = queryInvoicetypes();

        DBRoute dbRoute = new DBRoute(dbKey);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,forgid,fbizpartnerid,fcurrid from ")
                .append("t_pur_invoice");
        try (DataSet totalData = DB.queryDataSet("PurInvoiceInvoiceUpgradePluginImpl.updateInvoiceInvoiceType", dbRoute, sb.toString(), null)) {
            List<Object[]> idList = new ArrayList<>(16);
            totalData.forEach(row -> {
                Long fid = row.getLong("fid");
                Long forgid = row.getLong("forgid");
                Long fbizpartnerid = row.getLong("fbizpartnerid");
                Long fcurrid = row.getLong("fcurrid");
                Object[] parm = {fid, forgid, fbizpartnerid, fcurrid};
                idList.add(parm);
            });
            int count = idList.size();
            pProcessInfo.append(getTotalNumTips()).append(count).append("\n");
            LOG.info(pProcessInfo.toString());

            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }

            List<Object[]> paramList;
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object[]> subIdList;
                if ((pageIndex + 1) * PAGE_SIZE > count) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    //查询组织名称和供应商名称
                    List<Long> subOrgId = new ArrayList<>(8);
                    List<Long> subBizPartnerId = new ArrayList<>(8);
                    for (Object[] subId : subIdList) {
                        subOrgId.add((Long) subId[1]);
                        subBizPartnerId.add((Long) subId[2]);
                    }
                    Map<Long, String> orgMap = queryOrgName(subOrgId);
                    Map<Long, String> supplierMap = queryBizPartnerName(subBizPartnerId);

                    paramList = new ArrayList<>(8);
                    for (Object[] subId : subIdList) {
                        Long fid = (Long) subId[0];
                        Long orgId = (Long) subId[1];
                        Long bizId = (Long) subId[2];
                        Long fcurrid = (Long) subId[3];

                        // A missing organization or partner name is written as a single space, not
                        // NULL.
                        String orgCompanyName = orgMap.get(orgId) == null ? " " : orgMap.get(orgId);
                        String supplierName = supplierMap.get(bizId) == null ? " " : supplierMap.get(bizId);
                        // The order matches the update's placeholders: type, currency, receiving
                        // company, invoicing company, then fid in the where clause.
                        Object[] parm = {invoiceTypeid, fcurrid, orgCompanyName, supplierName, fid};
                        paramList.add(parm);
                    }
                    // 更新发票类型
                    upgradePurInvoiceInvoice(dbRoute, paramList, "t_pur_invoicedetail");
                }
            }
        }
        return true;
    }

    /**
     * Returns the fid of the first basedata invoice type whose fnumber is '3', or 0L when none
     * exists. The query has no ORDER BY, so if several rows match, the database decides which one
     * comes first.
     */
    private static Long queryInvoicetypes() {
        DBRoute dbRoute = new DBRoute("basedata");
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,fnumber from t_bd_invoicetype where fnumber='3'");
        List<Long> invoiceTypeids = new ArrayList<>(8);
        try (DataSet totalData = DB.queryDataSet("PurInvoiceInvoiceUpgradePluginImpl.queryInvoicetypes", dbRoute, sb.toString(), null)) {
            totalData.forEach(row -> {
                invoiceTypeids.add(row.getLong("fid"));
            });
        }
        if (CollectionUtils.isNotEmpty(invoiceTypeids)) {
            return invoiceTypeids.get(0);
        }
        return 0L;
    }

    /**
     * Maps organization id to its zh_CN firm name from the basedata route. An empty input returns
     * an empty map without running a query, which also keeps the IN list from being empty.
     */
    private static Map<Long, String> queryOrgName(List<Long> subOrgId) {
        Map<Long, String> orgMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(subOrgId)) {
            return orgMap;
        }
        DBRoute dbRoute = new DBRoute("basedata");
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,ffirmname from t_ORG_ORG_L where flocaleid = 'zh_CN' and  fid in (");
        Object[] params = subOrgId.toArray();
        for (Long org : subOrgId) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try (DataSet totalData = DB.queryDataSet("PurInvoiceInvoiceUpgradePluginImpl.queryOrgName", dbRoute, sb.toString(), params)) {
            totalData.forEach(row -> {
                orgMap.put(row.getLong("fid"), row.getString("ffirmname"));
            });
        }
        return orgMap;
    }

    /**
     * Maps business partner id to its zh_CN name. It follows the same empty-input guard and
     * placeholder building as queryOrgName.
     */
    private static Map<Long, String> queryBizPartnerName(List<Long> subBizPartnerId) {
        Map<Long, String> supplierMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(subBizPartnerId)) {
            return supplierMap;
        }
        DBRoute dbRoute = new DBRoute("basedata");
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,fname from T_BD_BizPartner_L where  flocaleid = 'zh_CN' and fid in (");
        Object[] params = subBizPartnerId.toArray();
        for (Long org : subBizPartnerId) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try (DataSet totalData = DB.queryDataSet("PurInvoiceInvoiceUpgradePluginImpl.queryBizPartnerName", dbRoute, sb.toString(), params)) {
            totalData.forEach(row -> {
                supplierMap.put(row.getLong("fid"), row.getString("fname"));
            });
        }
        return supplierMap;
    }

    private static void upgradePurInvoiceInvoice(DBRoute dbRoute, List<Object[]> subIdList,
                                                 String table) {
        // The update is keyed by fid, so every detail row sharing an invoice header id receives
        // the same four values.
        DB.executeBatch(dbRoute, "update " + table + " set finvoicetypeid = ?,fcurrencyid = ?,freccompany = ?,finvcompany = ? where fid = ?", subIdList);
    }
}
