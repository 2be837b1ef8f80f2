/*
 * After a save, this sends each saved bill through its supplier message operation. Return bills
 * are reloaded from pur_receipt_return with the header and materialentry fields chosen by
 * DynamicObjectUtil and run through sendretmsgtosup. Receipt bills are passed as they are to
 * sendmsgtosup on pur_receipt. Each call uses an option with isStrict set to false.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

public class PurReceiptIscSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();
		for (DynamicObject dyn : dyns) {
			// A fresh option is built for every bill rather than shared across calls.
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			if (dyn.getBoolean("isreturn")) {
				// 退货单
				String selectFields = DynamicObjectUtil.getSelectfields("pur_receipt_return", false);
				selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_receipt_return", "materialentry", false);
				DynamicObject receiptRetDyn = BusinessDataServiceHelper.loadSingle("pur_receipt_return", selectFields,
						new QFilter[]{new QFilter("id", "=", dyn.getLong("id"))});
				// If the bill id no longer loads, no message is sent for that return bill.
				if (receiptRetDyn != null) {
					OperationServiceHelper.executeOperate("sendretmsgtosup", "pur_receipt_return",
							new DynamicObject[]{receiptRetDyn}, option);
				}
			} else {
				// 收货单
				OperationServiceHelper.executeOperate("sendmsgtosup", "pur_receipt",
						new DynamicObject[]{dyn}, option);
			}
		}
	}
}
