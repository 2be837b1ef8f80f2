package kd.scm.pur.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 评估类型，等级数据升级
 */
public class PurSupEvatypeUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        result.setEl("warning");
        // 1.升级【评估类型】|[基础资料中心]

        result.setLog(ResManager.loadKDString("开始执行升级评估类型脚本。", "PurSupEvatypeUpgradePlugin_1", "scm-pur-opplugin"));

        boolean upEvatypeSuccess = this.upEvatype(result);

        result.setLog(ResManager.loadKDString("执行升级评估类型脚本结束。", "PurSupEvatypeUpgradePlugin_2", "scm-pur-opplugin"));
        result.setLog(ResManager.loadKDString("开始执行升级评估等级脚本。", "PurSupEvatypeUpgradePlugin_3", "scm-pur-opplugin"));


        boolean upEvagrade = this.upEvagrade(result);

        result.setLog(ResManager.loadKDString("升级评估等级脚本结束。", "PurSupEvatypeUpgradePlugin_4", "scm-pur-opplugin"));

        if (upEvatypeSuccess && upEvagrade) {
            result.setSuccess(true);
        }

        return result;
    }
    /**
     * 评估等级
     */
    private boolean upEvagrade(UpgradeResult result) {
        Boolean isSuccess = true;
        DBRoute dbRoute = new DBRoute("pur");
        //主表
        String sqlQuery = "select FID,FCREATETIME,FMODIFIERID,FENABLE,FREMARK,FMODIFYTIME,FMASTERID,FSTATUS,FEVATYPEID,FCREATORID,FNUMBER,FNAME from t_pur_evagrade";

        try (DataSet dataSet = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult.upEvagrade", dbRoute, sqlQuery,null)) {

            //主表
            List<Object[]> values = new ArrayList<>(12);

            List<Long>ids = new ArrayList<>(12);
            for (Row row : dataSet) {
                Object[] value = new Object[12];
                Long fid = row.getLong("FID");
                value[0]= fid;
                ids.add(fid);
                value[1]= row.getDate("FCREATETIME");
                value[2]= row.getLong("FMODIFIERID");
                value[3]= row.getString("FENABLE");
                value[4]= row.getString("FREMARK");
                value[5]= row.getDate("FMODIFYTIME");
                value[6]= row.getLong("FMASTERID");
                value[7]=row.getString("FSTATUS");
                value[8]= row.getLong("FEVATYPEID");
                value[9]= row.getLong("FCREATORID");
                value[10]=row.getString("FNUMBER");
                value[11]=row.getString("FNAME");
                values.add(value);
            }
            if (values.size()>0){
                StringBuilder query = new StringBuilder("select fid from t_bd_evagrade where fid in (");
                for(int i=0;i<ids.size();i++){
                    query.append(ids.get(i));
                    if(i!=ids.size()-1){
                        query.append(",");
                    }
                }
                query.append(")");
                //查询基础版中
                DataSet dataSet2 = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult.upEvagrade", new DBRoute("basedata"), query.toString(),null);
                //移除重复数据
                this.removeExitData(values, dataSet2, "fid");
                dataSet2.close();
                if (values.size()>0){
                    //插入主表数据
                    this.insertEvaGradeData(new DBRoute("basedata"), values);
                    this.upEvaGrade_l(values);
                }else {
                    result.setLog(ResManager.loadKDString("执行升级评估等级脚本，移除所有重复的评估等级。", "PurSupEvatypeUpgradePlugin_5", "scm-pur-opplugin"));
                }
            }

        } catch (Exception e) {
            isSuccess = false;
            result.setLog("upEvagrade is fail " + e.getMessage());
            result.setSuccess(false);
        }
        return isSuccess;
    }

    /**
     * 评估类型
     */
    private boolean upEvatype(UpgradeResult result) {
        Boolean isSuccess = true;
        DBRoute dbRoute = new DBRoute("pur");
        String sqlAll = "select fid,fnumber,FISSYSPRESET,fenable,fname,fremark,fcreatetime,fmodifytime from t_pur_extdata where fgroupid = 725979760789990400";
        try (DataSet dataSet1 = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll,null)) {
            List<Object[]> values = new ArrayList<>(12);
            List<Long> ids = new ArrayList<>(12);
            for (Row row : dataSet1) {
                Object[] value = new Object[28];
                Long fid = row.getLong("fid");
                ids.add(fid);
                value[0] = fid;
                value[1] = fid;
                value[2] = 1341252921827900416L;
                value[3] = 100000L;
                value[4] = 100000L;
                value[5] = 13466739L;
                value[6] = row.getDate("fcreatetime");
                value[7] = 13466739L;
                value[8] = row.getDate("fmodifytime");
                value[9] = ' ';
                value[10] = 0;
                value[11] = null;
                value[12] = ' ';
                value[13] = row.getString("fnumber");
                value[14] = row.getString("FISSYSPRESET");
                value[15] = null;
                value[16] = 0;
                value[17] = 'C';
                value[18] = 0;
                value[19] = row.getString("fenable");
                value[20] = ' ';
                value[21] = 1;
                value[22] = row.getString("fnumber");
                value[23] = '1';
                value[24] = 0;
                value[25] = row.getString("fname");
                value[26] = row.getString("fname");
                value[27] = row.getString("fremark");
                values.add(value);
            }
            result.setLog(MessageFormat.format(ResManager.loadKDString("升级评估类型，查询到协同评估类型数据{0}。", "PurSupEvatypeUpgradePlugin_6", "scm-pur-opplugin"), values.size()));

            //查询基础版中的数据
            if (ids.size()>0){
                StringBuilder query = new StringBuilder("select FENTRYID from t_bas_assistantdataentry where FENTRYID in (");
                for(int i=0;i<ids.size();i++){
                    query.append(ids.get(i));
                    if(i!=ids.size()-1){
                        query.append(",");
                    }
                }
                query.append(")");
                DataSet dataSet2 = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult", new DBRoute("basedata"), query.toString(),null);
                //移除数据库存在主键的数据
                this.removeExitData(values,dataSet2,"FENTRYID");
                dataSet2.close();

                result.setLog(MessageFormat.format(ResManager.loadKDString("升级评估类型，去除重复的评估类型数据还有：{0}。", "PurSupEvatypeUpgradePlugin_7", "scm-pur-opplugin"), values.size()));
                if (values.size()>0){
                    //插入评估类型主表数据
                    this.insertEvatypeData(new DBRoute("basedata"),values);
                    //评估类型多语言
                    this.upEvatype_l(values);
                }else {
                    result.setLog(ResManager.loadKDString("升级评估类型，评估类型数据没有新增。", "PurSupEvatypeUpgradePlugin_8", "scm-pur-opplugin"));
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            result.setLog("update evatype is fail" + e.getMessage());
            result.setSuccess(false);
        }
        return isSuccess;
    }

    /**
     * 评估等级多语言
     */
    private void upEvaGrade_l(List<Object[]> values) {
        //升级评估等级多语言
        StringBuilder query = new StringBuilder("select fpkid,fid,FLOCALEID,FNAME,fremark from t_pur_evagrade_l where fid in (");

        for(int i=0;i<values.size();i++){
            query.append(values.get(i)[0]);
            if(i!=values.size()-1){
                query.append(",");
            }
        }
        query.append(")");
        DataSet dataSet = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult", new DBRoute("pur"), query.toString(),null);

        List<Object[]> localvalues = new ArrayList<>(12);

        for (Row row : dataSet) {
            Object[] value = new Object[5];
            // 主键ID
            value[0]= row.getString("fpkid");
            // 主表ID
            value[1]= row.getLong("fid");
            //语言
            value[2]= row.getString("FLOCALEID");
            //名称
            value[3]= row.getString("FNAME");
            //备注
            value[4]= row.getString("fremark");
            localvalues.add(value);
        }
        dataSet.close();
        if (localvalues.size()>0){
            this.insertEvatGrade_lData(new DBRoute("basedata"),localvalues);
        }
    }
    /**
     * 评估类型多语言
     */
    private void upEvatype_l(List<Object[]> values) {
        //升级评估类别多语言
        StringBuilder query = new StringBuilder("select fpkid,fid,FLOCALEID,FNAME,fremark from t_pur_extdata_L where fid in (");

        for(int i=0;i<values.size();i++){
            query.append(values.get(i)[0]);
            if(i!=values.size()-1){
                query.append(",");
            }
        }
        query.append(")");
        DataSet dataSet = DB.queryDataSet("PbdSupEvatypeUpgradePlugin.beforeExecuteSqlWithResult", new DBRoute("pur"), query.toString(),null);

        List<Object[]> localvalues = new ArrayList<>(12);

        for (Row row : dataSet) {
            Object[] value = new Object[6];
            //FPKID主键id
            value[0]= row.getString("fpkid");
            //FENTRYID 主表id
            value[1]= row.getLong("fid");
            //FLOCALEID 多语言
            value[2]= row.getString("FLOCALEID");
            //FNAME名称
            value[3]= row.getString("FNAME");
            //FDESCRIPTION备注
            value[4]= row.getString("fremark");
            //FFULLNAME名称
            value[5]= row.getString("FNAME");
            localvalues.add(value);
        }
        dataSet.close();
        if (localvalues.size()>0){
            this.insertEvatype_lData(new DBRoute("basedata"),localvalues);
        }
    }

    /**
     * 参数主键，查询出来的数据中移除数据库中存在的数据
     */
    private void removeExitData(List<Object[]> values,DataSet dataSet2,String idField){
        List<Object> exitIds = new ArrayList<>(12);
        for (Row row : dataSet2) {
            exitIds.add(row.get(idField));
        }
        Iterator<Object[]> iterator = values.iterator();
        while (iterator.hasNext()){
            Object[] next = iterator.next();
            if (exitIds.contains(next[0])){
                iterator.remove();
            }
        }
    }

    /**
     * 评估等级表新增数据
     */
    private void insertEvaGradeData(DBRoute dbRoute, List<Object[]> parms){
        DB.executeBatch(dbRoute,"INSERT INTO t_bd_evagrade(FID,FCREATETIME,FMODIFIERID,FENABLE,FREMARK,FMODIFYTIME,FMASTERID,FSTATUS,FEVATYPEID,FCREATORID,FNUMBER,FNAME) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",parms);
    }

    /**
     * 评估类型主表新增数据
     */
    private void insertEvatypeData(DBRoute dbRoute,List<Object[]>parms){

        DB.executeBatch(dbRoute,"INSERT INTO t_bas_assistantdataentry (FENTRYID, FMASTERID, FGROUPID, FCREATEORGID, FUSEORGID, FCREATORID, FCREATEDATE, FMODIFIERID, FMODIFYDATE, FFORBIDSTATUS, FFORBIDERID, FFORBIDDATE, FPARENTID, FNUMBER, FISSYSPRESET, FAPPROVEDATE, FAPPROVERID, FSTATUS, FSEQ, FENABLE, FBIZAPPID, FLEVEL, FLONGNUMBER, FISLEAF, FPARENT, FNAME, FFULLNAME, FDESCRIPTION) VALUES" +
                "(?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?" +
                ")",parms);
    }
    // 评估类型多语言
    private void insertEvatype_lData(DBRoute dbRoute,List<Object[]>parms){
        DB.executeBatch(dbRoute,"INSERT INTO t_bas_assistantdataentry_l (FPKID, FENTRYID, FLOCALEID, FNAME, FDESCRIPTION, FFULLNAME) VALUES (?,?,?,?,?,?)",parms);
    }
    private void insertEvatGrade_lData(DBRoute dbRoute,List<Object[]>parms){
        DB.executeBatch(dbRoute,"INSERT INTO t_bd_evagrade_l (FPKID, fid, FLOCALEID, FNAME, fremark) VALUES (?,?,?,?,?)",parms);
    }
}
