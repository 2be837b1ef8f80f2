/*
 * Static helpers for purchase orders ("pur_order") and the scp documents linked to them. They add
 * schedule quantities onto order entries, read an SDK extension's entry-property map, check which
 * source entries may be unclosed or scheduled for delivery, and move unconfirmed orders to
 * auto-confirmed. The methods share no state apart from the logger. Reads go through
 * BusinessDataServiceHelper.load or QueryServiceHelper data sets, and writes go through
 * SRMStoreDataTraceHelper.saveStoreData. The array returned by getUnConfirmOrder matches the input
 * of changePurOrderStatus, which flips the status and saves.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.business.transfer.CreateOrderSupportDefault;

/**
 *
 * <p>采购订单单据的帮助类</p>
 *
 */
public final class PurOrderBillHelper {
	private static final Log log = LogFactory.getLog(PurOrderBillHelper.class.getName());

	/**
	 * 更新排程确认数量
	 *
	 * @param paramMap 入参
	 */
	public static void updateScheduleQty(Map<Long, Map<String, BigDecimal>> paramMap) {
		// Only orders that hold at least one listed entry id are loaded, with just the two
		// schedule fields on their entries. Entries of those orders that are not in paramMap are
		// skipped below.
		DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
				"id,billno,materialentry.scheduleqty,materialentry.schedulebaseqty,",
				new QFilter[]{new QFilter("materialentry.id", "in", paramMap.keySet())});

		for (DynamicObject bill : orders) {
			DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
			DynamicProperty scheduleqty = billDynamicObjectCollection.getDynamicObjectType()
					.getProperty("scheduleqty");
			DynamicProperty schedulebaseqty = billDynamicObjectCollection.getDynamicObjectType()
					.getProperty("schedulebaseqty");

			for (DynamicObject row : billDynamicObjectCollection) {
				Long entryId = row.getLong("id");
				Map<String, BigDecimal> dataMap = paramMap.get(entryId);
				if (dataMap == null || dataMap.isEmpty()) {
					continue;
				}

				// Deltas are added to the stored values rather than replacing them: a stored
				// scheduleqty of 5 and a delta of 3 leaves 8. Both keys are read for every
				// non-empty map.
				scheduleqty.setValue(row, ((BigDecimal) scheduleqty.getValue(row))
						.add(dataMap.get("scheduleqty")));

				schedulebaseqty.setValue(row, ((BigDecimal) schedulebaseqty.getValue(row))
						.add(dataMap.get("schedulebaseqty")));
			}
		}
		// All loaded orders are saved in one call, after every entry has been updated.
		SRMStoreDataTraceHelper.saveStoreData(orders);
	}


	/**
	 * 通过SDK获取创建订单的扩展实体列的键值map。
	 *
	 * @return 扩展实体列的键值map
	 */
	public static Map<String, String> assembleCreateOrderExtEntryPro() {
		// The LinkedHashMap keeps the order in which the SDK returns the entries. The map comes
		// back empty when no transfer type is configured.
		Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);

		// 通过数据库取扩展点接口
		TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmcreateorder");
		Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
		if (!transferTypeMap.isEmpty()) {

			// 获取对应扩展点统一编码
			String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_CREATEORDER_SUPPORT");
			// 获取对应扩展点接口
			String anInterface = (String) transferTypeMap.getOrDefault("interface",
					"kd.sdk.scm.pur.extpoint.ICreateOrderSupport");
			try {
				// 根据扩展点接口，加载扩展点（注册）
				Class<?> type = TypesContainer.getOrRegister(anInterface);
				// 通过SDK底层类，获得扩展点中对应的实现类。
				sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, CreateOrderSupportDefault.class));

			} catch (Throwable throwable) {
				// Any Throwable, Errors included, is logged and swallowed, so the caller gets the
				// map as it stood instead of an exception.
				log.error(throwable);
			}
		}

		return sdkEntryMap;
	}
	
	/**
	 * 
	 * description : 校验分录是否可以反关闭
	 * 
	 * @return Map<Long, Boolean> 
	 * @param srcEntryVerifyQtyMap
	 */
	public static Map<Long, Boolean> verifySrcQtyCanUnClose(Map<Long, BigDecimal> srcEntryVerifyQtyMap){
		boolean canUnClose = false;
		Map<Long, Boolean> resultmap = new HashMap<>(srcEntryVerifyQtyMap.size());
		// Entry ids not found by the query get no key in the returned map, so callers must treat
		// an absent key apart from false.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),"pur_order",
				"materialentry.id entryid,materialentry.qty qty,materialentry.scheduleqty scheduleqty,"
				+ "materialentry.sumrefundqty sumrefundqty,"
				+ "materialentry.iscontrolqty,materialentry.saloutqtydown,materialentry.saloutqtyup",
				new QFilter[] {new QFilter("materialentry.id","in",srcEntryVerifyQtyMap.keySet())}, "id");) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				
				Long entryid = row.getLong("entryid");
				BigDecimal verifyQty = srcEntryVerifyQtyMap.get(entryid);
				if(verifyQty==null) {
					continue;
				}
				BigDecimal qty = row.getBigDecimal("qty");
				BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
				BigDecimal sumrefundqty = row.getBigDecimal("sumrefundqty");
				
				// An entry can be unclosed when qty + sumrefundqty - scheduleqty - verifyQty >= 0.
				// For example, qty 100, refunded 10 and scheduled 80 allow a verifyQty of up to 30
				// (100+10-80-30 = 0, true), while 31 gives false.
				canUnClose = qty.add(sumrefundqty).subtract(scheduleqty).subtract(verifyQty).compareTo(BigDecimal.ZERO) >= 0;
				
				if(canUnClose) {
					resultmap.put(entryid, true);
				}else {
					resultmap.put(entryid, false);
				}
			}
		}
		return resultmap;
	}

	public static void queryLogisticsNumber(Set<String> billNoSet){
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("","pur_order",
				"id", new QFilter[] {new QFilter("billno","in",billNoSet)}, "id");) {
			while (dataSet.hasNext()) {
				dataSet.next();
			}
		}
	}

	/**
	 * 通过目标的单据实体和src分录Id，校验这个src分录在目标单据的关联分录可以被反关闭。
	 *
	 * @param checkMap 单据实体为key，src分录Id为value
	 * @return src分录Id为key，校验结果为value
	 */
	public static Map<Long, Boolean> verifyRowCanDeliverySchedule(Map<Long, Collection<Long>> checkMap) {
		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule:checkMap" + checkMap);
		}

		// 查询每条分录的反关闭校验结果
		Map<Long, Boolean> verifyRowTarget = PurBillHelper.verifyRowTarget("scp_order", "materialentry", checkMap);
		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule#verifyRowTarget:before" + SerializationUtils.toJsonString(verifyRowTarget));
		}

		// Ids are passed as strings to the in filter on srcentryid.
		List<String> listEntryIds = new ArrayList<>(1024);
		verifyRowTarget.keySet().forEach(row -> listEntryIds.add(row.toString()));

		// 已存在关联送货单的分录从结果中移除
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("","scp_saloutstock",
				"materialentry.srcentryid srcentryid", new QFilter[] {new QFilter("materialentry.dsentryid","!="," ")
				.and(new QFilter("materialentry.srcentryid","in",listEntryIds))}, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();

				String srcentryid = row.getString("srcentryid");
				// Each source entry referenced by a scp_saloutstock row whose dsentryid differs
				// from a single space is removed from the map rather than set to false, so callers
				// see it as absent.
				verifyRowTarget.remove(Long.parseLong(srcentryid));
			}
		}

		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule#verifyRowTarget:after" + SerializationUtils.toJsonString(verifyRowTarget));
		}

		return verifyRowTarget;
	}

	/**
	 * 通过目标的单据实体和src分录Id，校验这个src分录在目标单据的关联分录可以被反关闭。
	 *
	 * @param checkMap 单据实体为key，src分录Id为value
	 * @return src分录Id为key，校验结果为value
	 */
	public static Map<Long, Boolean> verifyCanSalOutStock(Map<Long, Collection<Long>> checkMap) {
		// Runs the same check as verifyRowCanDeliverySchedule, but against pur_order rows and
		// without removing entries that already have delivery notes.
		if (log.isInfoEnabled()) {
			log.info("verifyCanSalOutStock#checkMap" + checkMap);
		}

		// 查询每条分录的反关闭校验结果
		return PurBillHelper.verifyRowTarget("pur_order", "materialentry", checkMap);
	}

	/**
	 * 查询关联指定分录且未确认的采购订单
	 * 
	 * @param poEntryIds 采购变更单分录
	 * @return DynamicObject[] 未确认的采购订单
	 */
	public static DynamicObject[] getUnConfirmOrder(Set<String> poEntryIds) {
		// Only orders with confirm status "A" that reference one of the given change-order entry
		// ids are loaded.
		QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIds);
		qFilter.and("cfmstatus", "=", "A");
		String selectFields = "id,billno,cfmstatus,entryentity.id,materialentry.poentryid";

		return BusinessDataServiceHelper.load("pur_order", selectFields, qFilter.toArray());
	}

	/**
	 * 更新采购订单状态为自动确认
	 * 
	 * @param orders 采购订单
	 */
	public static void changePurOrderStatus(DynamicObject[] orders) {
		for (DynamicObject dyo : orders) {
			String cfmStatus = dyo.getString("cfmstatus");
			// Only unconfirmed orders switch to auto-confirm. Others keep their status but are
			// still saved with the rest.
			if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus)) {
				dyo.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
			}
		}
		// An empty array skips the save call entirely.
		if (orders.length > 0) {
			SRMStoreDataTraceHelper.saveStoreData(orders);
		}
	}

}
