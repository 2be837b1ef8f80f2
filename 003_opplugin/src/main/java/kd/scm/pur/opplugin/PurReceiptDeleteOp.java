/*
 * After purchase receipt or return bills are deleted, this writes back to related data when the
 * bills use the self channel, a repc API config exists, or the first bill's business type is a
 * goods type. In that case it calls the common write-back in delete mode, then collects order
 * entry ids and bill numbers for the partial-rejection write-back. Otherwise nothing is written
 * back.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * @description 采购收货单、采购退货单删除
 */
public class PurReceiptDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("isreturn");
        e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("replenishtype");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");

		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcentryid");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("warehouse");

		e.getFieldKeys().add("basicqty");
		e.getFieldKeys().add("materialentry.linetype");

		e.getFieldKeys().add("materialentry.taxamount");
	}


	// 删除后反写
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();
        // 判断是否自建渠道、已配置云化接口或为商品业务类型
		if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self")
				|| ApiConfigUtil.hasRepcConfig()
				|| MalNewOrderUtils.checkIsGoodsBizType(dyns[0].getDynamicObject("businesstype"))) {
			ScmcUtil.writeBackData(dyns, "delete");

			// With no bills there is nothing to collect, so the order-entry write-back is skipped.
			if (0 == dyns.length) {
				return;
			}
			// 按订单分录和单据编号回写
			ArrayList<Object> poEntryIdList = new ArrayList<Object>();
			ArrayList<String> inOrRevList = new ArrayList<String>();
			for (DynamicObject obj : dyns) {
				DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : cols) {
					// Entries without an order entry id are skipped, e.g. two bills with three and
					// two linked entries give five ids and two bill numbers.
					Object poEntryId = entry.get("poentryid");
					if (null != poEntryId) {
						poEntryIdList.add(poEntryId);
					}
				}
				inOrRevList.add(obj.getString("billno"));
			}
			// The same id list fills both of the first two arguments, and the delete operation key
			// marks the direction.
			WriteBackUtil.partRejWriteBack(poEntryIdList, poEntryIdList, null, inOrRevList, "delete");
		}
	}

}
