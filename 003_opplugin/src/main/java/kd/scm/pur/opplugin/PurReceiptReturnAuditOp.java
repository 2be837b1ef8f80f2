/*
 * After audit, this writes back when the bills use the self channel, a repc API config exists, or
 * the first bill's business type is a goods type. Bills flagged isreturn are pushed from
 * scp_receipt to audited scp_salreturn targets and linked to them by check relations. Those
 * without an amount-controlled line type also update the order's returned quantity. Order entry
 * ids from all bills locate the purchase orders whose mall-side status is then refreshed.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;

/**
 * @description:采购退货单审核操作插件
 */
public class PurReceiptReturnAuditOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(PurReceiptReturnAuditOp.class);

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// 数量
		e.getFieldKeys().add("qty");
		// 订单分录id
		e.getFieldKeys().add("poentryid");
		e.getFieldKeys().add("pobillid");
		/* 协同单据状态 */
		e.getFieldKeys().add("cfmstatus");

		// 补货类型
		e.getFieldKeys().add("replenishtype");

		e.getFieldKeys().add("isreturn");

		e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcentryid");
		//业务类型
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("materialentry.linetype");
		e.getFieldKeys().add("basicqty");

	}

	// 审核后反写
	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject[] objs = e.getDataEntities();
        // 判断是否自建渠道、已配置云化接口或为商品业务类型
		if (PurJointChannelHelper.hasDefaultJointChannel(objs, "self")
				|| ApiConfigUtil.hasRepcConfig()
				|| MalNewOrderUtils.checkIsGoodsBizType(objs[0].getDynamicObject("businesstype"))) {
			log.info("###执行反写!");
			//过滤采购退货单数据
			List<DynamicObject> receipReturnDyns = new ArrayList<>();
			List<DynamicObject> receipReturnNotAcceptDyns = new ArrayList<>();
			//过滤订单分录ID
			Set<String> poEntryPks = new HashSet<>();
			for (DynamicObject obj : objs) {
				DynamicObjectCollection entrys = obj.getDynamicObjectCollection("materialentry");
				// A bill counts as amount-controlled as soon as one entry's line type is, e.g.
				// entry results false, true, false stop at the second entry with true.
				boolean amountLineTypeControlCriterion = false;
				for(DynamicObject row:entrys){
					amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
					if(amountLineTypeControlCriterion){
						break;
					}
				}

				// Only bills flagged isreturn are pushed or written back, but every bill's entries
				// still add their order entry ids below.
				if (obj.getBoolean("isreturn")) {
					receipReturnDyns.add(obj);
					if (!amountLineTypeControlCriterion) {
						receipReturnNotAcceptDyns.add(obj);
					}
				}
				for(DynamicObject item: entrys){
					// The set keeps each order entry id once even when several lines point to the
					// same order line.
					poEntryPks.add(item.getString("poentryid"));
				}
			}
			// Nothing after this point runs unless at least one return bill was found, and that
			// includes the order status refresh.
			if (receipReturnDyns.size() > 0) {
				//采购退货下推目标单据并审核
				List<DynamicObject> tarDataList  = BillPushAssistUtil.pushToTargetAuditBill(receipReturnDyns,"scp_receipt",
						"materialentry","scp_salreturn");
				//建立核对关系
				CheckRelationUtil.createCheckRelation(receipReturnDyns,tarDataList,"pur_receipt");
				//非金额控制行类型的退货单写回订单累计退货数量
				if (receipReturnNotAcceptDyns.size() > 0) {
					// Amount-controlled bills are left out here, so only quantity-based returns
					// change the order's returned quantity.
					PurReceiptReturnUtil.writeBackPoSumRecRetQty(receipReturnNotAcceptDyns, true);
				}
				//更新订单行商城侧状态
				DynamicObject[] purOrders = OrderUtil.getOrdersByPoEntryIdS(getSelectProperties(), poEntryPks);
                if (!CollectionUtils.isEmpty(Arrays.asList(purOrders))) {
					OrderUtil.updateMalOrderByOrder(purOrders);
				}
			}
		}
	}

	/**
	 * Order header and entry fields, including received, stocked and returned quantity totals and
	 * entry statuses, loaded for the mall status update.
	 */
	private static String getSelectProperties() {
		return "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,materialentry.srcbillid,materialentry.suminstockretqty,materialentry.sumrecretqty,materialentry.poentryid,materialentry.sumoutstockqty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.entrystatus,materialentry.rowlogstatus";
	}
}
