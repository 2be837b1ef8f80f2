/*
 * Operation plugin for purchase receipt and return bills. It declares the fields to load, then
 * hands the bills to PurReceiptUtil before and after the transaction along with a channel flag,
 * and finally refreshes the auto-confirm status. Both flags need the first bill's business type to
 * be a non-goods type. Before the transaction only the eas channel counts; afterwards eas or
 * xkcloud does.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReceiptUtil;

/**
 * @description 采购收货单、采购退货单默认操作事件
 */
public class PurReceiptDefaultOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Fields added here are loaded onto the data entities that the later events of this
		// operation receive.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("taxtype");
		e.getFieldKeys().add("id");
		// 币别
		e.getFieldKeys().add("curr");
		// 实际供应商
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("materialentry.*");

		e.getFieldKeys().add("isreturn");
		e.getFieldKeys().add("replenishtype");

		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("poentryid");
		e.getFieldKeys().add("pobillid");
		e.getFieldKeys().add("materialentry.linetype");

	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		// Business type is read from the first bill only, e.g. an eas channel with a goods
		// business type gives false.
		boolean flag = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas")
				// 非商品业务类型
				&& !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
		PurReceiptUtil.handleBeforeExecute(e.getDataEntities(), flag);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		for (DynamicObject dyn : e.getDataEntities()) {
			// Each bill's modifier is set to its creator before the after-execute helpers run.
			dyn.set("modifier", dyn.getDynamicObject("creator"));
		}

		// 判断是否对接eas或xkcloud渠道且业务类型为非商品业务类型
		boolean flag = (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas")
				|| PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud"))
				&& !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
		PurReceiptUtil.handleAfterExecute(e.getDataEntities(), flag);
		// 更新自动确认状态
		PurInStockHelper.updateAutoConfirmStatus(e.getDataEntities());

	}

}
