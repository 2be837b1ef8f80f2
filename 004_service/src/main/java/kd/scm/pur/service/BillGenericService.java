/*
 * Exposes cross-system entry points that unaudit and delete bills, push payment requests, and sync
 * confirmation, sourcing, close, invoice and write-off states onto collaboration bills. Most
 * methods take a loosely typed map, check its keys, load bills through BusinessDataServiceHelper
 * or QueryServiceHelper, change fields and save them with SRMStoreDataTraceHelper.saveStoreData;
 * the map-returning ones report a "success" flag and a "message". updateSouStatus hands its data
 * to updateInquiryStatus or updateBidBillBidStatus, and updatePurInvoiceEntry collects target
 * entry ids through getPurEntryIdSet. updatePurWriteOffStatus calls updateWriteOffBillByImId once
 * per given entity and then for pur_check and pur_invoice with the ids it gathered. That helper
 * reads and writes appCache, so earlier calls change whether writeBack runs on later ones.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.business.PurReceiptDeleteHelper;
import kd.scm.pur.business.PurSalStockPushHelper;
import kd.scm.pur.common.util.PurOrderBillActiveToPurOrderOpUtil;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;
import kd.scm.pur.opplugin.util.PurReturnUtil;

public class BillGenericService implements IBillGenericService {
	private static Log log = LogFactory.getLog(BillGenericService.class);

	/**
	 * Named application cache holding, per bill number, the last write-off direction applied
	 * ("writeoff" or "backwriteoff"); updateWriteOffBillByImId reads it so that a repeated call in
	 * the same direction does not run writeBack again.
	 */
	private IAppCache appCache = AppCache.get("scm-pur-billgenericservice");

	private static final String IM_PURINBILL = "im_purinbill";// 采购入库单
	private static final String IM_PURRECEIVEBILL = "im_purreceivebill";// 采购收货单
	/**
	 * Entry key handed to the BOTP tracker in getPurEntryIdSet for every source entity, not only
	 * the inbound bill.
	 */
	private static final String IM_PURINBILL_ENTRY = "billentry";

	private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

	@Override
	public boolean isCQConfig() throws Exception {
		String dataChannelId = MultiDataChannelHelper.getCosmicJointDataChannelId();
		// A configured joint data channel id, meaning non-null and non-empty, is what counts as
		// configured.
		return dataChannelId != null && !dataChannelId.isEmpty();
	}

	@Override
	public boolean isEASConfig() throws Exception {
		return ApiConfigUtil.hasEASConfig();
	}

	@Override
	public String getConnectErp() throws Exception {
		// A blank or missing parameter value comes back as "", so callers compare against a string
		// and never get null.
		Object connectErp = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
		if (StringUtils.isNotBlank(connectErp)) {
			return String.valueOf(connectErp);
		}
		return "";
	}

	/**
	 * Runs "unaudit" and then "delete" on the given ids of one entity, with the same option for
	 * both steps. The result map always has "success" and "message"; message stays null when both
	 * steps pass.
	 */
	@Override
	public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception {
		log.info("反审核删除单据接口调用参数:" + param);
		List<Long> ids = (List<Long>) param.get("ids");
		String entityName = (String) param.get("entityName");
		Map<String, Object> result = new HashMap<>();
		String message = null;
		boolean success = true;
		// A missing entity name or an empty id list fails at once, and neither operation is
		// attempted.
		if (entityName == null || ids == null || ids.size() == 0) {
			success = false;
			message = "请检查所传递的参数是否正确。";
		} else {
			OperateOption option = OperateOption.create();
			// isStrict=false and ishasright=true are set on the one option object used for both
			// operations.
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("ishasright", String.valueOf(true));
			OperationResult deleteResult = null;
			OperationResult unAuditResult = null;
			// For these two entities each operation runs inside its own transaction from
			// TX.requiresNew, closed in finally. Every other entity runs the same steps without
			// opening a transaction here.
			if ("pur_pay".equals(entityName) || "pur_payapply".equals(entityName)) {
				try {
					TXHandle tx = TX.requiresNew();
					try {
						unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
					} finally {
						tx.close();
					}
				} catch (Exception e) {
					log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
					message = "反审核报错，请查询日志";
					success = false;
				}
				// Delete is tried only when the unaudit call returned without throwing. An
				// exception leaves unAuditResult null, so delete is skipped and the unaudit error
				// message stays.
				if (null != unAuditResult) {
					try {
						TXHandle tx = TX.requiresNew();
						try {
							deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
							if (!deleteResult.isSuccess()) {
								success = false;
								// The failure message carries the detailed error and validation
								// info from the delete result.
								message = "【反审核删除单据接口】在删除时失败：" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo());
							}
						} finally {
							tx.close();
						}
					} catch (Exception e) {
						log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
						message = "删除报错，请查询日志";
						success = false;
					}
				}
			} else {
				try {
					unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
				} catch (Exception e) {
					log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
					message = "反审核报错，请查询日志";
					success = false;
				}
				if (null != unAuditResult) {
					try {
						deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
						if (!deleteResult.isSuccess()) {
							success = false;
							message = "【反审核删除单据接口】在删除时失败：" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo());
						}
					} catch (Exception e) {
						log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
						message = "删除报错，请查询日志";
						success = false;
					}
				}
			}

		}
		log.info("@@@调用" + entityName + "反审核删除接口结果-->" + message);
		result.put("success", success);
		result.put("message", message);
		return result;
	}

	/**
	 * Sets cfmstatus on collaboration purchase orders to the given status. The work runs only when
	 * the CQ SCM config exists; valid parameters without that config return success true and a
	 * null message.
	 */
	@Override
	public Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception {
		log.info("新采购协同-采购订单的确认状态接口调用参数：" + map);
		Map<String, Object> resultMap = new HashMap<>();
		String message = null;
		boolean success = true;
		if (map == null || map.isEmpty() || !map.containsKey("ids") || !map.containsKey("status")) {
			log.info("参数不合法");
			success = false;
			message = "请检查所传递的参数是否正确。";
		} else {
			log.info("更新采购协同-采购订单的确认状态接口参数  --> " + map);
			if (ApiConfigUtil.hasCQScmConfig()) {
				List<Long> orderPks = (List<Long>) map.get("ids");
				// getAvailableOrderS filters the requested ids; a null result means no order is
				// left to update.
				DynamicObject[] availableOrderS = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(orderPks, "cfmstatus");// 获取可用数据
				if (availableOrderS != null) {
					String status = (String) map.get("status");
					for (DynamicObject bill : availableOrderS) {
						// The status string is written as given to every available order, and all
						// of them are saved in one batch call.
						bill.set("cfmstatus", status);
					}
					Object[] save = SRMStoreDataTraceHelper.saveStoreData(availableOrderS);
					log.info("更新采购协同-采购订单的确认状态成功。数据如下" + Arrays.toString(save));
					success = true;
					message = "更新采购协同-采购订单的确认状态成功";
				} else {
					log.info("无可用数据处理，更新状态失败");
					success = false;
					message = "无可用数据处理，更新状态失败";
				}
			}
		}
		resultMap.put("success", success);
		resultMap.put("message", message);
		return resultMap;
	}

	/**
	 * The map pairs a collaboration order id (Long key) with a changed bill (DynamicObject value).
	 * For each pair, the stored bill's values are copied onto the collaboration order, its
	 * logistics status is refreshed, and any pur_ordchange whose sourcebillid is that bill's pk is
	 * activated.
	 */
	@Override
	public Map<String, Object> purOrderBillActiveToPurOrderOp(Map<String, Object> map) throws Exception {
		log.info("协同订单变更单生效后更新协同订单的值接口调用参数：" + map);
		Map<String, Object> resultMap = new HashMap<>();
		String message = null;
		boolean success = false;
		// Without the CQ SCM config the call is rejected even when the map is valid.
		if (!ApiConfigUtil.hasCQScmConfig() || null == map) {
			success = false;
			message = "请检查所传递的参数是否正确。";
		} else {
			Set entries = map.entrySet();
			Iterator iterator = entries.iterator();
			DynamicObject changebill = null;
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Long id = (Long) entry.getKey();
				DynamicObject bill = (DynamicObject) entry.getValue();
				// The change bill lookup runs before reload and uses the pk of the passed
				// instance; changebill is reassigned on every iteration, so each entry activates
				// only its own change bill.
				changebill = QueryServiceHelper.queryOne("pur_ordchange", "id,sourcebillid", new QFilter[] { new QFilter("sourcebillid", "in", bill.getPkValue().toString()) });
				// 加载动态对象 进行更新采购协同的采购订单
				bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
				List<Long> pkS = new ArrayList<>(1);
				pkS.add(id);
				// 加载采购协同订单的动态对象
				DynamicObject[] srcBill = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(pkS, null);
				// A null array means the collaboration order is not available; only element 0 is
				// updated, because exactly one pk was asked for.
				if (srcBill != null) {
					// 更新采购协同订单
					PurOrderBillActiveToPurOrderOpUtil.updatepurorder(bill, srcBill[0]);
					// 物流状态更新
					PurOrderBillActiveToPurOrderOpUtil.updateOrderLogstatus(srcBill[0]);
				}
				// 生效变更单
				if (changebill != null) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("ishasright", String.valueOf(true));
					option.setVariableValue("isStrict", String.valueOf(false));
					OperationResult activeResult = OperationServiceHelper.executeOperate("active", "pur_ordchange", new Object[] { changebill.get("id") }, option);
					// A later activation failure overwrites the message of an earlier one, and any
					// failure keeps success false.
					if (!activeResult.isSuccess()) {
						message = "变更单生效失败：" + ExceptionUtil.getErrorInfoDetails(activeResult.getAllErrorOrValidateInfo());
					}
				}
			}
			// Success is reported only when no activation failed, since message is set only on
			// failure.
			if (message == null) {
				success = true;
				message = "更新完成";
			}
		}
		resultMap.put("success", success);
		resultMap.put("message", message);
		return resultMap;
	}

	/**
	 * Pushes selected ap_payapply entries into pur_payapply with a fixed conversion rule, then
	 * saves, submits and audits the targets in that order. Each step works on the pks that
	 * succeeded in the step before, and the first failing step returns its message with success
	 * false.
	 */
	@Override
	public Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception {
		log.info("付款申请单下推付款申请查询接口调用参数：" + map);
		Map<String, Object> resultMap = new HashMap<>();
		PushArgs pushArgs = new PushArgs();
		// 需要下推的单号
		Object id = map.get("id");
		List<Object> entryids = (List<Object>) map.get("entryids");
		// 源单标识
		String srcEntityKey = "ap_payapply";
		// 目标单实体标识
		String targetEntityKey = "pur_payapply";
		pushArgs.setSourceEntityNumber(srcEntityKey);
		pushArgs.setTargetEntityNumber(targetEntityKey);
		pushArgs.setRuleId("850607165197528064");// 转换规则id

		// No conversion report is built; success or failure is read from the push result alone.
		pushArgs.setBuildConvReport(false);

		// Each entry id becomes one selected row under the same header id. For example, id 10 with
		// entryids [1,2] yields rows (10, entry 1) and (10, entry 2) on entry key "entry".
		List<ListSelectedRow> selectedRowList = new ArrayList<>(entryids.size());
		for (Object entryid : entryids) {
			ListSelectedRow row = new ListSelectedRow(id);
			row.setEntryEntityKey("entry");
			row.setEntryPrimaryKeyValue(entryid);
			selectedRowList.add(row);
		}
		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result = null;
		try {
			result = ConvertServiceHelper.push(pushArgs);
			if (result.isSuccess()) {
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
				// The provider fills reference fields of the loaded targets through
				// BusinessDataServiceHelper.loadRefence before they are saved.
				List<DynamicObject> targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
						BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
					}

				}, mainType);
				// Numbers must be assigned before save, because several targets from one source
				// would otherwise share a bill number.
				handleTargetdata(targetData);
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityKey, targetData.toArray(new DynamicObject[0]), option);
				if (!saveResult.isSuccess()) {
					log.info("@@目标单据保存报错：" + saveResult.getMessage());
					resultMap.put("message", "目标单据保存报错");
					resultMap.put("success", Boolean.FALSE);
					return resultMap;
				}
				// Submit gets only the pks that save reported as successful, and audit in turn
				// gets only those submit accepted.
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey, saveResult.getSuccessPkIds().toArray(new Object[0]), option);
				if (!submitResult.isSuccess()) {
					log.info("@@目标单据提交报错：" + submitResult.getMessage());
					resultMap.put("message", submitResult.getMessage());
					resultMap.put("success", Boolean.FALSE);
					return resultMap;
				}

				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey, submitResult.getSuccessPkIds().toArray(new Object[0]), option);
				if (!auditResult.isSuccess()) {
					log.info("@@目标单据审核报错：" + auditResult.getMessage());
					resultMap.put("message", auditResult.getMessage());
					resultMap.put("success", Boolean.FALSE);
					return resultMap;
				}

				log.info("付款申请查询下推成功");
				resultMap.put("message", "付款申请查询下推成功");
				resultMap.put("success", Boolean.TRUE);
			} else {
				log.info("@@@下推发生了异常，异常原因：" + result.getMessage());
				resultMap.put("message", result.getMessage());
				resultMap.put("success", Boolean.FALSE);
			}
			return resultMap;
		} catch (Exception e) {
			String message = "";
			if (result != null) {
				message = result.getMessage();
			}
			log.error("付款申请单下推付款申请查询失败原因：" + ExceptionUtil.getStackTrace(e));
			throw new KDException(new ErrorCode("push error", "下推发生了错误"), e.getMessage());
		}

	}

	/**
	 * Gives multiple target bills distinct numbers derived from the first bill's number. When the
	 * first bill has none, one is read from the pur_payapply code rule under the root org. For
	 * example, base "P001" over three targets gives "P001_1", "P001_2" and "P001_3"; a single
	 * target is left unchanged.
	 */
	public void handleTargetdata(List<DynamicObject> targetData) {
		if (targetData.size() > 1) {
			DynamicObject bill = targetData.get(0);
			String billno = bill.getString("billno");
			if (billno.isEmpty()) {
				billno = CodeRuleServiceHelper.readNumber("pur_payapply", bill, String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
			}

			// 同一个实体下，源单包含多行同样单号
			if (!billno.isEmpty()) {

				int suffixno = 1;
				for (DynamicObject dynamicObject : targetData) {
					dynamicObject.set("billno", billno + "_" + suffixno);
					suffixno++;

				}
			}
		}

	}

	/**
	 * Same answer as isFromEc; it only wraps the result.
	 */
	public Boolean isEcPlatform(long malOrderId) throws Exception {
		return isFromEc(malOrderId);
	}

	/**
	 * Maps each found mal_order id to whether its platform equals the JD product source value. Ids
	 * with no row are absent from the map, and null or empty input returns an empty map.
	 */
	@Override
	public Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception {
		Map<Long, Boolean> result = new HashMap<>(8);
		if (null != malOrderIds && malOrderIds.size() > 0) {
			log.info("判断是否来自电商平台的订单接口调用参数：" + malOrderIds);
			DynamicObjectCollection col = QueryServiceHelper.query("mal_order", "id,platform", new QFilter[] { new QFilter("id", "in", malOrderIds) });
			col.forEach(dyo -> result.put(dyo.getLong("id"), ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(dyo.getString("platform"))));
			return result;
		}
		return result;
	}

	/**
	 * The data map pairs a material entry id (Long) with an order quantity delta. entitykey
	 * selects which sourcing bill's entries are updated; an unknown key or empty data is reported
	 * as failure.
	 */
	@Override
	public Map<String, Object> updateSouStatus(Map<String, Object> map) throws Exception {
		Map<String, Object> resultMap = new HashMap<>();
		if (map.isEmpty() || !map.containsKey("entitykey") || !map.containsKey("data")) {
			resultMap.put("message", "参数不合法，禁止使用服务。");
			resultMap.put("success", Boolean.FALSE);
		} else {
			/*
			 * 更新状态，参数：entitykey：实体编码，data：key：物料分录ID，value：订货数量
			 * A、sou_compare：更新关联询价单项目状态；
			 * B、sou_bidbillcfm：更新定标单（发布单）状态。
			 */
			log.info("更新询价与竞价，报价与竞价状态接口调用参数：" + map);
			String entitykey = String.valueOf(map.get("entitykey"));
			Map<Long, Object> dataMap = (Map<Long, Object>) map.get("data");
			if (!dataMap.isEmpty()) {
				switch (entitykey) {
				case "sou_compare":
					updateInquiryStatus(dataMap, resultMap);
					break;
				case "sou_bidbillcfm":
					updateBidBillBidStatus(dataMap, resultMap);
					break;
				default:
					resultMap.put("message", "entitykey：" + entitykey + "不在处理范围！");
					resultMap.put("success", Boolean.FALSE);
					break;
				}
			} else {
				resultMap.put("message", "无合法数据!");
				resultMap.put("success", Boolean.FALSE);
			}
		}
		return resultMap;
	}

	/**
	 * 
	 * @param dataMap
	 *            入参数据对象 {物料分录id，订货数量};
	 * @param map
	 *            出参数据map;
	 * @return 更新是否成功;
	 */
	private boolean updateBidBillBidStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
		log.info("更新定标单(发布单)状态接口参数:" + map);
		try {
			// Collects the header ids of bid confirmation bills that own at least one of the
			// requested entry ids.
			Set<Long> availablePks = new HashSet<>();// 定标单单头id
			// 获取可用id（过滤不合法数据）
			DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_bidbillcfm", "id,entryentity.id entryid", // 单据id
					new QFilter[] { new QFilter("entryentity.id", "in", dataMap.keySet()) }, "id");
			try {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long id = row.getLong("id");// 单据id
					Long entryId = row.getLong("entryid"); // 分录id
					if (dataMap.containsKey(entryId)) {
						availablePks.add(id);// 定标单单头id
					}
				}
			} finally {
				// The DataSet is closed in finally, so it is released even when reading rows
				// throws.
				if (dataSet != null) {
					dataSet.close();
				}
			}
			// 如果存在可用数据
			if (!availablePks.isEmpty()) {
				// Only bidstatus and each entry's sumorderqty are loaded, and those are the only
				// fields changed and saved.
				DynamicObject[] bidBillCfmDyns = BusinessDataServiceHelper.load("sou_bidbillcfm", "bidstatus,entryentity.sumorderqty", new QFilter[] { new QFilter("id", "in", availablePks) });
				// 获取单据标识
				for (DynamicObject bidBillCfmDyn : bidBillCfmDyns) {
					// Status letters for one bill: 'F' once any matched entry ends with a positive
					// sumorderqty, and 'E' once any ends with zero or less. Both can appear in
					// order of first occurrence, such as "FE". A bill with no matched entry gets
					// "".
					StringBuilder status = new StringBuilder();
					// 逐个处理数据
					DynamicObjectCollection entryentity = bidBillCfmDyn.getDynamicObjectCollection("entryentity");
					for (DynamicObject row : entryentity) {
						Long entryPk = row.getLong("id");
						if (dataMap.containsKey(entryPk)) {
							Object dataObj = dataMap.get(entryPk);
							if (dataObj != null) {
								// The delta is added to the stored total, so negative deltas
								// reduce it. For example, 5 plus -5 gives 0, which yields 'E'; a
								// non-numeric value throws and is reported through the catch
								// below.
								row.set("sumorderqty", row.getBigDecimal("sumorderqty").add(new BigDecimal(dataObj.toString())));
								if (row.getBigDecimal("sumorderqty").compareTo(BigDecimal.ZERO) > 0) {
									if (!status.toString().contains("F")) {
										status.append('F');
									}
								} else {
									if (!status.toString().contains("E")) {
										status.append('E');
									}
								}
							}
						}
					}
					bidBillCfmDyn.set("bidstatus", status.toString());
				}
				// 批量更新
				SRMStoreDataTraceHelper.saveStoreData(bidBillCfmDyns);
				map.put("success", Boolean.TRUE);
				map.put("message", "更新定标单(发布单)状态成功");
			} else {
				map.put("success", Boolean.FALSE);
				map.put("message", "无合法数据!");
			}
			// true means the call completed without exception; "success" in map tells whether
			// anything was updated.
			return true;
		} catch (Exception e) {
			map.put("success", Boolean.FALSE);
			map.put("message", e.getMessage());
			log.error(ExceptionUtil.getStackTrace(e));
			return false;
		}
	}

	/**
	 * 
	 * @param dataMap
	 *            入参数据对象 {物料分录id，订货数量}
	 * @param map
	 *            出参数据map
	 * @return 更新是否成功
	 */
	private boolean updateInquiryStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
		log.info("更新关联询价单项目状态接口参数:" + map);
		try {
			Set<String> availableInquiry = new HashSet<>();
			// Inquiry numbers decide which sou_inquiry bills get a new status, and entry ids
			// decide which compare bills are loaded.
			Set<Long> availableEntryPks = new HashSet<>();
			// 获取可用询价单标识通过物料分录id
			DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_compare", "inquiryno,materialentry.id entryid", // 单据,分录
					new QFilter[] { new QFilter("materialentry.id", "in", dataMap.keySet()) }, "id");
			try {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					String inquiryno = row.getString("inquiryno");
					Long entryId = row.getLong("entryid"); // 分录id
					if (dataMap.containsKey(entryId)) {
						availableInquiry.add(inquiryno);
						availableEntryPks.add(entryId);
					}
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			// 存在可用询价且存在可用分录
			if (!availableInquiry.isEmpty() && !availableEntryPks.isEmpty()) {
				// Loads every compare bill holding at least one valid entry, with all of its
				// material entries, so the total below covers the whole bill.
				DynamicObject[] compareBills = BusinessDataServiceHelper.load("sou_compare", "inquiryno,materialentry.sumorderqty", new QFilter[] { new QFilter("materialentry.id", "in", availableEntryPks) });
				// 记录单据标识以及相应状态
				// 按负载因子0.75计算初始容量
				Map<String, String> billNoMapOfStatus = new HashMap<>((int) (compareBills.length / 0.75));
				// 获取单据标识
				for (DynamicObject compareBill : compareBills) {
					String billno = compareBill.getString("inquiryno");
					StringBuilder status = new StringBuilder();
					// 逐个处理数据
					DynamicObjectCollection entryentity = compareBill.getDynamicObjectCollection("materialentry");
					// 获取订货总量
					BigDecimal sumTotalOrderQty = BigDecimal.ZERO;
					for (DynamicObject row : entryentity) {
						sumTotalOrderQty = sumTotalOrderQty.add(row.getBigDecimal("sumorderqty"));
					}
					// Each matched entry adds its delta to its own row. status is reset to one
					// letter, so it ends as the letter of the last matched entry: 'D' when the
					// running total plus the delta is positive, else 'C'. The running total
					// advances only on the 'D' branch. Example: total 10 with delta -4 gives 6 and
					// 'D'; a next delta of -6 gives 0 and 'C', and the total stays 6.
					for (DynamicObject row : entryentity) {
						Long entryPk = row.getLong("id");
						if (dataMap.containsKey(entryPk)) {
							Object dataObj = dataMap.get(entryPk);
							if (dataObj != null) {
								BigDecimal sumOrderQty = new BigDecimal(dataObj.toString());
								row.set("sumorderqty", row.getBigDecimal("sumorderqty").add(sumOrderQty));
								// 更新之后的总量值
								if (sumTotalOrderQty.add(sumOrderQty).compareTo(BigDecimal.ZERO) > 0) {
									sumTotalOrderQty = sumTotalOrderQty.add(sumOrderQty);
									if (!status.toString().contains("D")) {
										status.setLength(0);
										status.append('D');
									}
								} else {
									if (!status.toString().contains("C")) {
										status.setLength(0);
										status.append('C');
									}
								}
							}
						}
					}
					// Keyed by inquiry number, so a later compare bill with the same number
					// replaces the status of an earlier one.
					billNoMapOfStatus.put(billno, status.toString());
				}
				// 更新比价单
				SRMStoreDataTraceHelper.saveStoreData(compareBills);
				// 查询关联的询价单
				DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry", "billno,bizstatus", new QFilter[] { new QFilter("billno", "in", availableInquiry) });
				for (DynamicObject bill : inquiryBills) {
					String billno = bill.getString("billno");
					String bizStatus = billNoMapOfStatus.get(billno);
					// Inquiry bills without a computed status keep their bizstatus but are still
					// passed to the save call.
					if (bizStatus != null) {
						bill.set("bizstatus", bizStatus);
					}
				}
				SRMStoreDataTraceHelper.saveStoreData(inquiryBills);
				map.put("success", Boolean.TRUE);
				map.put("message", "更新定标单(发布单)状态成功");
			} else {
				map.put("success", Boolean.FALSE);
				map.put("message", "无合法数据!");
			}
			return true;
		} catch (Exception e) {
			map.put("success", Boolean.FALSE);
			map.put("message", e.getMessage());
			log.error(ExceptionUtil.getStackTrace(e));
			return false;
		}

	}

	/**
	 * True when the mal_order exists and its platform differs from the self-operated platform
	 * value. A missing order gives false.
	 */
	public Boolean isFromEc(long malOrderId) {
		log.info("判断是否来自电商平台的订单接口调用参数：" + malOrderId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_order", "platform", new QFilter[] { new QFilter("id", "=", malOrderId) });
		if (dynamicObject == null) {
			return false;
		}

		return !StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(), dynamicObject.getString("platform"));
	}

	/**
	 * Writes the given status into cfmstatus of the listed after-sales requests. Returns false
	 * only for an empty map or empty ids, and true otherwise, including when no request is found.
	 */
	@Override
	public Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception {
		log.info("更新售后申请单确认状态参数" + map);
		if (map == null || map.size() < 1) {
			log.info("接口参数为空");
			return false;
		}
		List<Object> IDs = (List<Object>) map.get("ids");
		if (IDs == null || IDs.size() < 1) {
			log.info("售后申请单ids为空");
			return false;
		}
		// 获取售后申请单信息
		QFilter[] q = { new QFilter("id", "in", IDs) };
		DynamicObject[] loads = BusinessDataServiceHelper.load("mal_returnreq", "id,cfmstatus", q);
		
		if (loads == null || loads.length < 1) {
			log.info("售后申请单中查询不到单据  --> " + IDs);
			return true;
		}
		// The status is read only after at least one request has loaded, and is written unchanged
		// to each one.
		String status = (String) map.get("status");
		List<DynamicObject> retrunReqDyns = new ArrayList<>(loads.length);
		// 批量更新
		for (DynamicObject retrunReqDyn : loads) {
			retrunReqDyn.set("cfmstatus", status);
			retrunReqDyns.add(retrunReqDyn);
		}
		Object[] save = SRMStoreDataTraceHelper.saveStoreData(retrunReqDyns.toArray(new DynamicObject[0]));
		log.info("更新采购退货申请的确认状态结果 --> " + Arrays.toString(save));
		return true;
	}

	/**
	 * The map holds up to three entries keyed by inbound, receive and accept entity names, each
	 * mapping header id to source entry ids. Target entry ids from BOTP tracking select
	 * pur_invoice entries by srcentryid1; those entries get isentrypay "2" with their pay bill
	 * number and pay type cleared, all saved inside a new transaction. An empty map throws; a save
	 * failure is logged and rethrown.
	 */
	@Override
	public void updatePurInvoiceEntry(Map<String, Object> map) throws Exception {
		log.info("BillGenericService#updatePurInvoiceEntry#begin");
		if (map == null || map.isEmpty()) {
			log.warn("接口调用异常，参数不合法，不是一个有效的(Map<String, Object>");
			throw new KDException(new ErrorCode("", ""), new Object[0]);
		}
		Map<Long, List<Long>> imInstockList = (Map<Long, List<Long>>) map.get(IM_PURINBILL);// 采购入库单
		Map<Long, List<Long>> imPurreceiveList = (Map<Long, List<Long>>) map.get(IM_PURRECEIVEBILL);// 采购收货单
		Map<Long, List<Long>> pmPurAcceptBillList = (Map<Long, List<Long>>) map.get(PM_PURACCEPTBILL);// 采购验收单
		Set<Long> purinvoiceSrcEntryIdSet = new HashSet<>();
		if (imInstockList != null && !imInstockList.isEmpty()) {
			// getPurEntryIdSet fills the set passed to it and returns that same instance.
			purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURINBILL, imInstockList));
		}
		if (imPurreceiveList != null && !imPurreceiveList.isEmpty()) {
			purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURRECEIVEBILL, imPurreceiveList));
		}
		if (pmPurAcceptBillList != null && !pmPurAcceptBillList.isEmpty()) {
			purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, PM_PURACCEPTBILL, pmPurAcceptBillList));
		}
		log.info("BillGenericService#updatePurInvoiceEntry#purinvoiceSrcEntryIdSet:" + purinvoiceSrcEntryIdSet);
		if (!purinvoiceSrcEntryIdSet.isEmpty()) {
			// Ids are turned into strings because srcentryid1 is filtered and compared as a
			// string.
			Set<String> purinvoiceEntryidSet = new HashSet<>((int) (purinvoiceSrcEntryIdSet.size() / 0.75));
			for (Long entryId : purinvoiceSrcEntryIdSet) {
				purinvoiceEntryidSet.add(entryId.toString());
			}
			try {
				TXHandle tx = TX.requiresNew();
				try {
					QFilter filter = new QFilter("entryentity1.srcentryid1", "in", purinvoiceEntryidSet);
					DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice",
							"id,entryentity1.srcentryid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno", new QFilter[] { filter });
					for (DynamicObject bill : invoices) {
						DynamicObjectCollection entryDyoCol = bill.getDynamicObjectCollection("entryentity1");
						for (DynamicObject entryRow : entryDyoCol) {
							String srcentryid1 = entryRow.getString("srcentryid1");
							log.info("BillGenericService#updatePurInvoiceEntry#srcentryid1" + srcentryid1);
							// The filter matches a bill if any entry fits, so each entry is
							// checked again and only matching rows are reset.
							if (purinvoiceEntryidSet.contains(srcentryid1)) {
								entryRow.set("isentrypay", "2");
								entryRow.set("entrypaybillno", "");
								entryRow.set("entrypaytype", "");
							}
						}
					}
					SRMStoreDataTraceHelper.saveStoreData(invoices);
				} finally {
					tx.close();
				}
			} catch (Exception e) {
				log.warn("@@@kd.scm.pur.service.BillGenericService#updatePurInvoiceEntry处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e));
				throw e;
			}
		}
	}

	/**
	 * Flattens all entry ids, then asks the BOTP tracker for target rows of those headers and
	 * entries under entry key "billentry". A target row's entry id is kept only when its source
	 * entry id is one of the requested ones, and it is added into the set passed in.
	 */
	private Set<Long> getPurEntryIdSet(Set<Long> purinvoiceSrcEntryIdSet, String entityname, Map<Long, List<Long>> listMap) {
		// 使用BFTrackerServiceHelper.loadTargetRowIds进行过滤筛选
		List<Long> listEntryIds = new ArrayList<>(1024);
		for (Map.Entry<Long, List<Long>> entry : listMap.entrySet()) {
			listEntryIds.addAll(entry.getValue());
		}
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityname, IM_PURINBILL_ENTRY, listMap.keySet().toArray(new Long[0]), listEntryIds.toArray(new Long[0]),
				OperateOption.create());
		for (BFRow bfRow : bfRowList) {
			Long entryId = bfRow.getSId().getEntryId();
			if (listEntryIds.contains(entryId)) {
				purinvoiceSrcEntryIdSet.add(bfRow.getId().getEntryId());
			}
		}
		return purinvoiceSrcEntryIdSet;
	}

	/**
	 * 废弃方法
	 * 
	 * @param map
	 * @throws Exception
	 */
	@Override
	@Deprecated
	public void updatePurInvoice(Map<String, Object> map) throws Exception {
		// These keys hold plain lists of header ids here, and invoices are matched on the
		// header-level srcbillid1 field.
		List<Long> imInstockList = (List<Long>) map.get(IM_PURINBILL);// 采购入库单
		List<Long> imPurreceiveList = (List<Long>) map.get(IM_PURRECEIVEBILL);// 采购收货单

		Set<Long> purinvoiceSrcIdSet = new HashSet<>();
		// Inbound bill ids collect their pur_instock and pur_return targets, and receive bill ids
		// collect pur_receipt and pur_receipt_return targets, all into one set.
		purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURINBILL, imInstockList, "pur_instock", "pur_return");
		purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURRECEIVEBILL, imPurreceiveList, "pur_receipt", "pur_receipt_return");

		Set<String> purinvoiceentryidSet = new HashSet<>((int) (purinvoiceSrcIdSet.size() / 0.75));
		for (Object id : purinvoiceSrcIdSet) {
			purinvoiceentryidSet.add(id.toString());
		}
		try {
			TXHandle tx = TX.requiresNew();
			try {
				// Without any target ids, nothing is loaded or saved, though the transaction is
				// still opened and closed.
				if (purinvoiceSrcIdSet.size() > 0) {
					QFilter filter = new QFilter("entryentity1.srcbillid1", "in", purinvoiceentryidSet);
					DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id,entryentity1.srcbillid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno",
							new QFilter[] { filter });
					if (null != invoices && invoices.length > 0) {
						for (DynamicObject dyo : invoices) {
							DynamicObjectCollection entryDyoCol = dyo.getDynamicObjectCollection("entryentity1");
							entryDyoCol.forEach(entryDyo -> {
								if (purinvoiceentryidSet.contains(entryDyo.getString("srcbillid1"))) {
									entryDyo.set("isentrypay", "2");
									entryDyo.set("entrypaybillno", "");
									entryDyo.set("entrypaytype", "");
								}
							});
						}
					}
					SRMStoreDataTraceHelper.saveStoreData(invoices);
				}
			} finally {
				tx.close();
			}
		} catch (Exception e1) {
			log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e1));
			throw e1;
		}
	}

	@Deprecated
	private Set<Long> getPurBillidSet(Set<Long> purinvoiceSrcIdSet, String entityname, List<Long> imList, String billName, String returnbillname) {
		if (imList == null || imList.size() == 0) {
			return purinvoiceSrcIdSet;
		}
		if (null != imList && imList.size() > 0) {
			Map<String, HashSet<Long>> billmap = BFTrackerServiceHelper.findTargetBills(entityname, imList.toArray(new Long[0]));
			HashSet<Long> set = billmap.get(billName);
			if (null != set) {
				purinvoiceSrcIdSet.addAll(set);
			}
			HashSet<Long> returnset = billmap.get(returnbillname);
			if (null != returnset) {
				purinvoiceSrcIdSet.addAll(returnset);
			}
		}
		return purinvoiceSrcIdSet;
	}

	/**
	 * Turns a List or Set of ids into Longs through String.valueOf and Long.parseLong, so "123"
	 * and 123 both give 123L. Any other input yields an empty list, and a null element throws
	 * NumberFormatException.
	 */
	public List<Long> getLongList(Object poEntryIdList) {
		List<Object> srcList = null;
		if (poEntryIdList instanceof List) {
			srcList = (List<Object>) poEntryIdList;
		} else if (poEntryIdList instanceof Set) {
			srcList = new ArrayList<>((Set<Object>) poEntryIdList);
		} else {
			srcList = new ArrayList<>(1024);
		}
		List<Long> list = new ArrayList<>(srcList.size());
		for (Object poentryid : srcList) {
			list.add(Long.parseLong(String.valueOf(poentryid)));
		}
		return list;
	}

	/**
	 * Keys are order ids and values are maps with closeStatus, alertDate, closer, and per-entry
	 * close flags keyed by poentryid. Status "0" closes and "1" reopens, both at header and entry
	 * level. "success" starts false and turns true only after the save.
	 */
	@Override
	public Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception {
		log.info("供应链关闭信息同步参数：" + paramMap);
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("success", Boolean.FALSE);
		if (null == paramMap || 0 == paramMap.size()) {
			resultMap.put("message", "传入参数为空");
			return resultMap;
		}

		// Orders are found by the pobillid values on their entries, so the keys must match those
		// values.
		QFilter orderQFilter = new QFilter("materialentry.pobillid", "in", paramMap.keySet());
		DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
				"billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, materialentry.rowclosedate", new QFilter[] { orderQFilter });
		if (null == orders || 0 == orders.length) {
			resultMap.put("message", "根据入参没有查询到协同订单数据");
			return resultMap;
		}

		for (DynamicObject order : orders) {
			DynamicObjectCollection tempMaterialentry = order.getDynamicObjectCollection("materialentry");
			if (null == tempMaterialentry || tempMaterialentry.size() == 0) {
				continue;
			}
			// The order's map is looked up by the first entry's pobillid read as a string, so keys
			// of another type find nothing and the order is skipped.
			String orderId = tempMaterialentry.get(0).getString("pobillid");
			Object mapObj = paramMap.get(orderId);
			if (null == mapObj) {
				continue;
			}

			Map<String, Object> imOrder = null;
			if (mapObj instanceof Map) {
				imOrder = (Map<String, Object>) mapObj;
			}
			if (null == imOrder || 0 == imOrder.size()) {
				continue;
			}
			Object closeStatusObj = imOrder.get("closeStatus");
			Object alertDateObj = imOrder.get("alertDate");
			Object closerObj = imOrder.get("closer");
			Date alertDate = null;
			// With no closer given, closerId is 0 and that is what gets written when closing.
			Long closerId = 0L;
			if (null != closerObj) {
				closerId = Long.parseLong(closerObj.toString());
			}
			if (null != alertDateObj) {
				// alertDate must use the "yyyy-MM-dd HH:mm:ss" pattern; an absent value leaves the
				// close date null.
				alertDate = DateUtil.string2date(alertDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
			}
			String closeStatus = "";
			if (null != closeStatusObj) {
				closeStatus = closeStatusObj.toString();
				if ("0".equals(closeStatus)) {
					// Close: billstatus "D" with closer and date. Reopen below: billstatus "C"
					// with both cleared. Any other code leaves the header alone but entries are
					// still processed.
					order.set("billstatus", "D");
					order.set("closer_id", closerId);
					order.set("closedate", alertDate);
				} else if ("1".equals(closeStatus)) {
					order.set("billstatus", "C");
					order.set("closer_id", 0L);
					order.set("closedate", null);
				}
				// Entry flags are applied only when closeStatus is present, because this block
				// sits inside that check.
				DynamicObjectCollection materialentry = order.getDynamicObjectCollection("materialentry");
				if (null == materialentry) {
					continue;
				}

				for (DynamicObject entry : materialentry) {
					String poentryid = entry.getString("poentryid");
					Object entryCloseStatusObj = imOrder.get(poentryid);
					// Entries without a flag in the order's map keep their current status.
					if (StringUtils.isBlank(entryCloseStatusObj)) {
						continue;
					}
					String entryCloseStatus = entryCloseStatusObj.toString();
					if ("0".equals(entryCloseStatus)) {
						// Entry close sets entrystatus "B" with row closer and date; entry reopen
						// sets "A" and clears both.
						entry.set("entrystatus", "B");
						entry.set("rowcloser_id", closerId);
						entry.set("rowclosedate", alertDate);
					} else if ("1".equals(entryCloseStatus)) {
						entry.set("entrystatus", "A");
						entry.set("rowcloser_id", null);
						entry.set("rowclosedate", null);
					}
				}
			}
		}
		try {
			// All loaded orders are saved in one call, including skipped ones; a save exception
			// returns success false with its message.
			SRMStoreDataTraceHelper.saveStoreData(orders);
		} catch (Exception e) {
			resultMap.put("success", Boolean.FALSE);
			resultMap.put("message", e.getMessage());
			log.error("供应链关闭信息同步异常，异常原因：" + ExceptionUtil.getStackTrace(e));
			return resultMap;
		}
		resultMap.put("success", Boolean.TRUE);
		resultMap.put("message", "供应链关闭信息同步成功");
		return resultMap;
	}

	/**
	 * type "0" or "1" is written as writeoffflag onto bills whose source ids are listed per entity
	 * in dataMap, inside TX.required. The ids of bills touched in that first pass become the
	 * source ids for the pur_check and pur_invoice pass.
	 */
	@Override
	public Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception {
		log.info("供应链同步协同冲销信息参数：" + paramMap);
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("success", Boolean.FALSE);
		if (null == paramMap || 0 == paramMap.size()) {
			resultMap.put("message", "传入参数为空");
			return resultMap;
		}
		if (!paramMap.containsKey("type") || !paramMap.containsKey("dataMap")) {
			resultMap.put("message", "传入参数的结构不符合接口要求");
			return resultMap;
		}
		Object typeObj = paramMap.get("type");
		String type = "";
		if (null != typeObj) {
			type = typeObj.toString();
		}
		if (!"0".equals(type) && !"1".equals(type)) {
			resultMap.put("message", "传入参数中的冲销类型不在协同限定的范围内");
			return resultMap;
		}
		Map<String, Object> dataMap = (Map<String, Object>) paramMap.get("dataMap");
		if (null == dataMap || dataMap.size() == 0) {
			resultMap.put("message", "传入的待处理单据集合为空");
			return resultMap;
		}
		try {
			TXHandle tx = TX.required();
			try {
				Set<String> purInOrRevIdSet = new HashSet<>(1024);
				// 处理中间层的入库单据
				for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
					// Each value must be a Set; the returned ids of the updated bills gather into
					// purInOrRevIdSet.
					Set<String> tempSet = updateWriteOffBillByImId(entry.getKey(), (Set<String>) entry.getValue(), type);
					if (null != tempSet && tempSet.size() > 0) {
						purInOrRevIdSet.addAll(tempSet);
					}
				}
				// 处理暂估单据和应付单据
				if(purInOrRevIdSet.size() > 0){
					updateWriteOffBillByImId("pur_check", purInOrRevIdSet, type);
					updateWriteOffBillByImId("pur_invoice", purInOrRevIdSet, type);
				}
			} finally {
				tx.close();
			}
		} catch (Exception e1) {
			log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e1));
			resultMap.put("message", e1.getMessage());
			return resultMap;
		}
		resultMap.put("success", Boolean.TRUE);
		resultMap.put("message", "供应链同步协同冲销信息成功");
		return resultMap;
	}

	/**
	 * Sets writeoffflag on bills of entityKey whose source bill id is in list: on the header for
	 * most entities, or on each matching entry for pur_check and pur_invoice. It then runs
	 * writeBack depending on appCache and returns the ids of the bills it found. An empty key,
	 * list or type returns an empty set.
	 */
	private Set<String> updateWriteOffBillByImId(String entityKey, Set list, String type) {
		Set<String> retSet = new HashSet<>(1024);
		if (StringUtils.isEmpty(entityKey) || null == list || list.size() == 0 || StringUtils.isEmpty(type)) {
			log.info("冲销接口同步，入参为空");
			return retSet;
		}
		String filterNameStr = "materialentry.srcbillid";
		String selectStr = "id,writeoffflag";
		if ("pur_invoice".equals(entityKey)) {
			filterNameStr = "entryentity1.srcbillid1";
			selectStr = "id,entryentity1.srcbillid1,entryentity1.writeoffflag";
		}
		if ("pur_check".equals(entityKey)) {
			selectStr = "id,materialentry.srcbillid,materialentry.writeoffflag";
		}
		// Source ids are compared as strings; null elements are dropped from the filter values.
		HashSet<String> setList = new HashSet<>(list.size());
		for (Object temp : list) {
			if (null != temp) {
				setList.add(String.valueOf(temp));
			}
		}
		QFilter filter = new QFilter(filterNameStr, "in", setList);
		DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, selectStr, new QFilter[] { filter });
		if (null == bills || 0 == bills.length) {
			log.info("冲销接口同步，根据入参没有查询到协同单据数据:" + entityKey);
			return retSet;
		}
		for (DynamicObject tempBill : bills) {
			retSet.add(tempBill.getString("id"));
			if ("pur_invoice".equals(entityKey) || "pur_check".equals(entityKey)) {
				String entryKeyStr = "materialentry";
				String srcBillIdStr = "srcbillid";
				if ("pur_invoice".equals(entityKey)) {
					entryKeyStr = "entryentity1";
					srcBillIdStr = "srcbillid1";
				}
				DynamicObjectCollection materialentry = tempBill.getDynamicObjectCollection(entryKeyStr);
				for (DynamicObject entry : materialentry) {
					String srcBillId = entry.getString(srcBillIdStr);
					// The check uses the original list, so it matches only when that collection
					// holds the id as a String, as the set built in updatePurWriteOffStatus does.
					if (list.contains(srcBillId)) {
						entry.set("writeoffflag", type);
					}
				}
			} else {
				tempBill.set("writeoffflag", type);
			}
		}
		SRMStoreDataTraceHelper.saveStoreData(bills);
		// Bills are reloaded with the full entity type because the select list above did not
		// include billno, which the cache is keyed by.
		DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(entityKey).getDynamicObjectType();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(retSet.toArray(), dynamicObjectType);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Example: the first "1" for bill B finds no cache value, so it runs writeBack with
			// "delete" and records "writeoff". A repeated "1" skips writeBack. A later "0" sees
			// "writeoff", runs writeBack with "audit" and records "backwriteoff". A "0" with no
			// cached value records the flag without writeBack.
			String writeoffFlag = appCache.get(dynamicObject.getString("billno"), String.class);
			switch (type) {
			case "1":
				if (!"writeoff".equals(writeoffFlag)) {
					writeBack(entityKey, new DynamicObject[] { dynamicObject }, "delete", false, false);
				}
				appCache.put(dynamicObject.getString("billno"), "writeoff");
				break;
			case "0":
				if (!"backwriteoff".equals(writeoffFlag) && writeoffFlag != null) {
					writeBack(entityKey, new DynamicObject[] { dynamicObject }, "audit", true, true);
				}
				appCache.put(dynamicObject.getString("billno"), "backwriteoff");
				break;
			default:
				break;
			}
		}
		return retSet;
	}

	/**
	 * Dispatches by entity. Receipt and inbound bills pass receiptStatus to
	 * ScmcUtil.writeBackData; receipt returns and purchase returns pass their add flags to their
	 * quantity write-back. Any other key, such as pur_check or pur_invoice, does nothing.
	 */
	private void writeBack(String entityKey, DynamicObject[] dynamicObjects, String receiptStatus, Boolean receiptReturnIsAdd, Boolean returnIsAdd) {
		if ("pur_receipt".equals(entityKey) || "pur_instock".equals(entityKey)) {
			ScmcUtil.writeBackData(dynamicObjects, receiptStatus);
		}
		// 反写采购订单累计退货数量
		if ("pur_receipt_return".equals(entityKey)) {
			List<DynamicObject> dyns = Arrays.stream(dynamicObjects).collect(Collectors.toList());
			PurReceiptReturnUtil.writeBackPoSumRecRetQty(dyns, receiptReturnIsAdd);
		}
		if ("pur_return".equals(entityKey)) {
			PurReturnUtil.writeBackPoSumReturnQty(dynamicObjects, returnIsAdd);
		}
	}

	/**
	 * Null or empty input returns without calling the helper.
	 */
	@Override
	public void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception {
		if (paramSet == null || paramSet.isEmpty()) {
			return;
		}
		PurReceiptDeleteHelper.cleanAutoReceiveBillNo(paramSet);
	}

	@Override
	public void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception {
		// Null or empty input returns without calling the helper.
		if (paramSet == null || paramSet.isEmpty()) {
			return;
		}
		PurReceiptDeleteHelper.cleanAutoAcceptBillNo(paramSet);
	}



	/**
	 * Delegates unchanged to PurSalStockPushHelper and returns its list.
	 */
	@Override
	public List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys, Map<String, String> paramMap) {
		return PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(entitys, paramMap);
	}

	/**
	 * 获取可扩展的字段
	 * @return
	 * @throws Exception
	 */
	@Override
	public Map<String, String> getStockExtPro() throws Exception {
		// Copied into a LinkedHashMap so the batch fields keep their order and scp fields append
		// after them. A key returned by both sources takes the scp value.
		Map<String, String> extPro = new LinkedHashMap<>(PurBatchStockHelper.assembleBatchExtEntryPro());
		if (log.isInfoEnabled()) {
			log.info("kd.scm.pur.business.PurBatchStockHelper.assembleBatchExtEntryPro" + extPro.toString());
		}
		// Fetched from the scp app's IScpTransferEntryProService by DispatchServiceHelper, and its
		// result is cast to a string map.
		extPro.putAll((Map<String, String>) DispatchServiceHelper.invokeBizService("scm", "scp", "IScpTransferEntryProService", "getStockExtPro"));
		if (log.isInfoEnabled()) {
			log.info("kd.scm.scp.business.ScpSalOutStockBillHelper.assembleAutoExtStockBill" + extPro.toString());
		}

		return extPro;
	}

	/**
	 * 获取可扩展的字段
	 * @return
	 * @throws Exception
	 */
	@Override
	public Map<String, String> getOrderBillExtPro() throws Exception {
		// Returns the helper's map directly, without copying or merging.
		return PurOrderBillHelper.assembleCreateOrderExtEntryPro();
	}

	
}
