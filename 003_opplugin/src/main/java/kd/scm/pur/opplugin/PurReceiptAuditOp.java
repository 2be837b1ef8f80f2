/*
 * Audit plugin for purchase receipt and return documents, tying together four operation hooks.
 * Before the transaction, receipt entries receive goods and goods descriptions from the purchase
 * order entries they reference. At the end of the transaction, receipts are written back to orders
 * and mall orders when a self-built channel, an API config or a goods business type applies. After
 * the transaction, each document triggers a message operation chosen by whether it is a return.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.MalOrderWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * @description:采购收货/退货单审核操作插件
 */
public class PurReceiptAuditOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(PurReceiptAuditOp.class);

	/**
	 * The hooks below read qty, poentryid, isreturn, businesstype, goods and goodsdesc, and these
	 * keys request them when the entities are loaded.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 数量
		e.getFieldKeys().add("qty");
		// 订单分录id
		e.getFieldKeys().add("poentryid");
		e.getFieldKeys().add("pobillid");
		/* 协同单据状态 */
		e.getFieldKeys().add("cfmstatus");

		//isreturn 是否退货
		e.getFieldKeys().add("isreturn");

		e.getFieldKeys().add("materialentry");

		e.getFieldKeys().add("goods");

		e.getFieldKeys().add("goods.number");

		e.getFieldKeys().add("goodsdesc");

		e.getFieldKeys().add("billtype");

		e.getFieldKeys().add("warehouse");

		e.getFieldKeys().add("srcentryid");

		e.getFieldKeys().add("srcbillid");
		//业务类型
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("materialentry.linetype");

		e.getFieldKeys().add("materialentry.taxamount");
		e.getFieldKeys().add("basicqty");

	}

	// 审核后向供应商发送消息
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] objs = e.getDataEntities();
		// Each document runs its own operation with isStrict set to "false". When isreturn is
		// true, sendretmsgtosup runs on pur_receipt_return; otherwise sendmsgtosup runs on
		// pur_receipt.
		for (DynamicObject dyn : objs) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			if (dyn.getBoolean("isreturn")) {
				// 退货单
				OperationServiceHelper.executeOperate("sendretmsgtosup", "pur_receipt_return",
						new DynamicObject[] { dyn }, option);
			} else {
				// 收货单
				OperationServiceHelper.executeOperate("sendmsgtosup", "pur_receipt", new DynamicObject[] { dyn },
						option);
			}

		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Goods are filled in here, at the start of the transaction, so the write-back in
		// endOperationTransaction runs on entries that already hold them.
		DynamicObject[] dyns = e.getDataEntities();
		// 补充商品
		saveGoodInfo(dyns);
	}

	// 审核后反写
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		// 判断是否自建渠道、已配置云化接口或为商品业务类型
		if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self")
				|| ApiConfigUtil.hasRepcConfig()
				|| MalNewOrderUtils.checkIsGoodsBizType(objs[0].getDynamicObject("businesstype"))) {
			log.info("###执行反写!");
			if (objs != null && objs.length > 0) {
				String entityKey = objs[0].getDataEntityType().getName();
				// Only the pur_receipt entity runs the confirm-status update, channel write-back
				// and mall-order write-back, in that order. Any other entity name skips all three.
				if ("pur_receipt".equals(entityKey)) {
					PurInStockHelper.updateAutoConfirmStatus(objs);
					// 自建渠道业务逻辑处理
					ScmcUtil.writeBackData(objs, "audit");
					// MAL订单数量写回
					MalOrderWriteBackUtil.writeBackMalOrder(objs);
				}
			}
		}
	}

	/**
	 * 从采购订单补充分录的商品信息
	 */
	private void saveGoodInfo(DynamicObject[] dyns) {
		// 原订单行
		Set<String> poEntryIds = new HashSet<>(16);

		// 订单分录ID与本单分录的对应关系
		Map<String, List<DynamicObject>> poEntryIdMap = new HashMap<>(16);

		// 过滤出订单行主键
		for (DynamicObject dyn : dyns) {
			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entryCol) {
				String poEntryId = entry.getString("poentryid");
				if (StringUtils.isNotBlank(poEntryId)) {
					poEntryIds.add(poEntryId);
					// Several receipt entries can reference the same order entry, so each id maps
					// to a list. For example, two entries with poentryid "A" both receive the
					// goods from the single order row for "A".
					poEntryIdMap.computeIfAbsent(poEntryId, k -> new ArrayList<>()).add(entry);
				}
			}
		}

		if (!poEntryIds.isEmpty()) {

			// 根据订单分录ID 获取源单相应字段信息
			// 过滤商品信息不为空的分录
			QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIds);
			// Order rows with a null goods number are excluded, so entries that point to them keep
			// their existing goods values.
			qFilter.and("materialentry.goods.number", "is not null", null);

			String selectFields = "id,billno,materialentry.goods goods,materialentry.goodsdesc goodsdesc,"
					+ "materialentry.poentryid poentryid";

			DynamicObjectCollection dyos = QueryServiceHelper.query("pur_order", selectFields,
					qFilter.toArray());

			// 将源单商品信息写入到单据中
			if (dyos != null && !dyos.isEmpty()) {
				// If two returned rows share a poentryid, the later row's goods overwrite the
				// earlier row's.
				for (DynamicObject dyo : dyos) {
					String poEntryId = dyo.getString("poentryid");
					if (StringUtils.isNotBlank(poEntryId)) {
						List<DynamicObject> receives = poEntryIdMap.get(poEntryId);
						if (receives != null) {
							for (DynamicObject receive : receives) {
								receive.set("goods", dyo.get("goods"));
								receive.set("goodsdesc", dyo.get("goodsdesc"));
							}
						}
					}
				}
			}

		}
	}

}
