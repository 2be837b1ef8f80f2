/*
 * Runs after a return bill is unaudited, but only when the bills' default joint channel is "self",
 * and undoes what the bills had set up downstream. In order, it marks the linked refund
 * applications with status "G", unaudits and then deletes the linked sales-return bills, and
 * deletes the check-relation records keyed by the return entry ids. Last, it writes back the
 * cumulative returned quantity on the purchase orders with the false flag. If the sales-return
 * unaudit or delete fails, it throws, and the later steps are skipped.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 *退货单反审核后置处理
 *
 */
public class PurReturnUnAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PurReturnUnAuditOp.class);

    /**
     * Loads the entry and source-link fields that the write-back helpers read, so they are present
     * on the data entities in endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("pobillid");
        e.getFieldKeys().add("srcbilltype");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcentryid");
        //补货方式
        e.getFieldKeys().add("replenishtype");
    }

    /**
     * Runs the unaudit follow-ups in a fixed order: sales returns are removed before check
     * relations and the purchase-order write-back, so a failed delete stops everything after it.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        super.endOperationTransaction(e);
        //退货单集合
        DynamicObject[] returnDyns=e.getDataEntities();
        //默认对接渠道为本系统的情况下
        if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(),"self")) {
            //反写退货退款申请单状态
            PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyns,"G");
            //删除目标单，联动的销售退货单
            deletTargetBill(returnDyns);
            //删除对账关系
            deletCheckRelation(returnDyns);
            //反写订单累计退货数量
            PurReturnUtil.writeBackPoSumReturnQty(returnDyns,false);

        }

    }


    /**
     * 删除对账关系，联动
     * @param returnDyns
     */
    private void deletCheckRelation(DynamicObject[] returnDyns) {
        //收集退货单明细分录id
        List entryIdList=new ArrayList(10);
        // Gathers the primary key of every material entry on every bill, as strings, because check
        // relations point back to a return entry through srcentryid.
        for (DynamicObject dyn :returnDyns){
            DynamicObjectCollection entryDyns = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryDyn:entryDyns){
                entryIdList.add(entryDyn.getPkValue().toString());
            }

        }
        // One bulk delete with an "in" filter removes the check relations of all the unaudited
        // entries at once.
        QFilter filter= new QFilter("srcentryid", "in",entryIdList);
        DeleteServiceHelper.delete("pur_checkrelation",new QFilter[]{filter});
        log.info("删除对账关系srcentryid:"+entryIdList);
    }

    /**
     * 删除目标单，联动
     * @param returnDyns
     */
    private void deletTargetBill(DynamicObject[] returnDyns) {
        // The list is sized to the bill count, and each primary key is cast to Long because the
        // tracker lookup takes a Long array.
        List<Long> billIds = new ArrayList<Long>(returnDyns.length);
        for(DynamicObject dyn :returnDyns){
            billIds.add((Long) dyn.getPkValue());
        }

        // The tracker returns the downstream bill ids grouped by entity name. Only the
        // "scp_salreturn" group is acted on, and other target types are left alone.
        Map<String ,HashSet<Long>> linkBills =BFTrackerServiceHelper.findTargetBills("scp_return",billIds.toArray(new Long[billIds.size()]));
        //销售退货单
        Set<Long> targetIdSet= linkBills.get("scp_salreturn");
        //下游单据为 scp_salreturn 的单据先反审核再删除
        if (null!= targetIdSet && targetIdSet.size()>0){
            // A single option object carries isStrict=false and ishasright=true, and both the
            // unaudit and the delete below use it.
            OperateOption option=OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));

            //反审核销售退货单
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "scp_salreturn", targetIdSet.toArray(),option);
            // An audited bill is unaudited first so that the delete can run. On failure, the error
            // details are logged and rethrown as a KDBizException, so no delete is attempted.
            if(!unAuditResult.isSuccess()){
                log.error("反审核销售退货单失败："+ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));

            }

            //删除销售退货单据
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "scp_salreturn", targetIdSet.toArray(),option);
            // A failed delete is also logged and thrown, which stops the check-relation removal
            // and the purchase-order write-back that the caller runs next.
            if(!deleteResult.isSuccess()){
                //写入日志
                log.error("@@删除目标单销售退货失败："+ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));

            }
            // This point is reached only when both operations report success for the whole id set.
            log.info("删除销售退货单："+targetIdSet);
        }
    }
}
