/*
 * Updates the pending-verification quantities on upstream purchase inbound, receipt and return
 * bills when payable verification entries are added or reversed. A caller can screen a relation
 * code with checkVerifyRelation, then storeVerifyDataFactory maps it to a traced entity and a
 * store entity. storeApVerifyData and storeApPurSelf follow link-tracker rows from the
 * verification entries to store entries through getVerifyScEntry and load those store bills.
 * storeVerifyData then adjusts and saves each bill. The keys of verifyEntryModelMap act both as
 * the trace filter and as the lookup key by srcentryid; when adding, finding no store bill throws
 * KDException.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.common.consts.APVerifyEntryVo;

/**
 * 向来源单预留待核销的数量 方法工具类
 */
public final class StoreVerifyServiceDataUtil {




	/**
	 * Shared logger for retry counts, traced entry ids and the failure message.
	 */
	private static Log log = LogFactory.getLog(StoreVerifyServiceDataUtil.class);
	/**
	 * Relation codes accepted by checkVerifyRelation; these are the same four codes that
	 * storeVerifyDataFactory dispatches.
	 */
	private static Set<String> scVerifyRelations=new HashSet<>(4);

	static {
		scVerifyRelations.add("appurin");
		scVerifyRelations.add("appurreced");
		scVerifyRelations.add("appurreturn");
		scVerifyRelations.add("purself");

	}
	/**
	 * 改写对应 应付单上游单据的核销待核数量
	 *
	 * @param VerifyRelation
	 * @param verifyBillIds
	 * @param verifyEntryModelMap
	 * @param isAdd
	 */
	public static void storeVerifyDataFactory(String VerifyRelation, Set<Long> verifyBillIds,
											  Map<Long, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {

		// A null relation throws NullPointerException from the string switch; any code not listed
		// falls to default and writes nothing.
		switch (VerifyRelation) {
			case "appurin"://来源采购入库单，回写到入库单上面即可;
				storeApVerifyData("im_purinbill", "pur_instock",
						verifyBillIds, verifyEntryModelMap, isAdd);
				break;
			case "appurreced"://来源收料通知单
				storeApVerifyData("im_purreceivebill", "pur_receipt",
						verifyBillIds, verifyEntryModelMap, isAdd);
				break;
			// Returns are traced from the same entity as "appurin" and differ only in the store
			// entity loaded.
			case "appurreturn"://来源采购退货单
				storeApVerifyData("im_purinbill", "pur_return",
						verifyBillIds, verifyEntryModelMap, isAdd);
				break;
			case "purself"://来源采购员录入，入库单和退货单中都要写对应的核销值
				storeApPurSelf(verifyBillIds, verifyEntryModelMap, isAdd);
				break;
			default:
				break;
		}
	}
	/**
	 * 判断传入的核销关系是否为支持反写的关系
	 *
	 * @param relation
	 * @return
	 */
	public static Boolean checkVerifyRelation(String relation) {
		// Blank, null or unlisted codes all give FALSE, so the factory's default branch is never
		// reached through this check.
		Boolean verifyFlag = Boolean.FALSE;
		if (relation != null && !relation.trim().isEmpty() &&
				scVerifyRelations.contains(relation)) {
			verifyFlag = Boolean.TRUE;
		}
		return verifyFlag;
	}



	/**
	 * 用于拆分出方法,保存应付单核销的数据到源头
	 *
	 * @param verifyEntity
	 * @param storeEntity
	 * @param verifyBillIds
	 * @param verifyEntryModelMap
	 * @param isAdd
	 */
	private static void storeApVerifyData(
			String verifyEntity, String storeEntity, Set<Long> verifyBillIds,
			Map<Long, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
		// Entry key on the traced entity whose rows carry the verification links.
		String fieldValue = "billentry";
		Set<Long> verifyScEntry = getVerifyScEntry(verifyEntity,
				fieldValue, verifyBillIds, verifyEntryModelMap.keySet());
		// Only store entries reached by the trace are loaded, with the quantity fields
		// storeVerifyData reads and writes.
		DynamicObject[] purInstock = BusinessDataServiceHelper.load(storeEntity
				, "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,"
						+ "materialentry.qty,materialentry.basicqty,materialentry.srcentryid"
				, new QFilter[]{new QFilter("materialentry.id", "in", verifyScEntry)});
		// When reversing, an empty result is not an error: storeVerifyData simply finds no rows to
		// change.
		if(isAdd){
			// 新增核销时上游单据必须存在
			if(purInstock == null || purInstock.length <= 0){
				String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
						"StoreVerifyServiceDataUtil_1", "scm-pur-mservice");
				log.warn("VerifyService#handleVerifyData#errorMessage"+errorMessage);
				throw new KDException(
						new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage));
			}
			else{
				storeVerifyData(isAdd, verifyEntryModelMap,purInstock);
			}
		}else{
			storeVerifyData(isAdd, verifyEntryModelMap,purInstock);
		}


	}
	/**
	 * 用于拆分出方法,保存应付单核销的数据到源头
	 * PURSELF-->采购员录入; 上游的采购入库单和采购退货单都要回写
	 *
	 * @param verifyBillIds
	 * @param verifyEntryModelMap
	 * @param isAdd
	 */
	private static void storeApPurSelf(Set<Long> verifyBillIds,
			Map<Long, APVerifyEntryVo> verifyEntryModelMap, Boolean isAdd) {
		// A single trace against im_purinbill yields entry ids that filter both pur_instock and
		// pur_return.
		Set<Long> verifyScEntry = getVerifyScEntry(
				"im_purinbill",
				"billentry",
				verifyBillIds, verifyEntryModelMap.keySet());
		DynamicObject[] purInstock = BusinessDataServiceHelper
				.load("pur_instock",
						"billno,,materialentry.id,materialentry.unmatchqty,"
								+ "materialentry.unmatchbaseqty," +
								"materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
						new QFilter[]{new QFilter("materialentry.id", "in", verifyScEntry)});
		DynamicObject[] purReturn = BusinessDataServiceHelper
				.load("pur_return",
						"billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,"
								+ "materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
						new QFilter[]{
								new QFilter("materialentry.id", "in", verifyScEntry)});
		// 新增核销时未查到退货单, 稍候重新加载
		if (isAdd && (purReturn == null || purReturn.length == 0)) {
			// The retry block runs only when adding and no return bill was found on the first
			// load.
			AtomicInteger atomicInteger = new AtomicInteger(0);
			int maxRetry = 3;
			Long sleepMillis = 100L;
			// getAndIncrement yields 0, 1 and 2 before the check fails at 3, so the body always
			// runs three times, 100 ms apart, and keeps the result of the last load; the logged
			// count reads 1, 2, 3.
			while (atomicInteger.getAndIncrement() < maxRetry) {
				log.info("storeApPurSelf，第几次重试" + atomicInteger.get());
				// An interrupt is logged and the loop goes on to the next pass.
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					log.error(ExceptionUtil.getStackTrace(e));
				}
				// The trace is repeated each pass so that links created since the first attempt
				// are picked up.
				verifyScEntry = getVerifyScEntry("im_purinbill",
						"billentry", verifyBillIds,
						verifyEntryModelMap.keySet());
				purReturn = BusinessDataServiceHelper.load(
						"pur_return",
						"billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty,"
								+ "materialentry.qty,materialentry.basicqty,materialentry.srcentryid",
						new QFilter[] { new QFilter("materialentry.id",
								"in", verifyScEntry) });
			}
		}

		if(isAdd){
			// 新增核销时入库单和退货单都必须存在
			if(purInstock == null || purInstock.length <= 0 ||
					purReturn == null || purReturn.length <=0){
				String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。",
						"StoreVerifyServiceDataUtil_1", "scm-pur-mservice");
				log.warn("VerifyService#handleVerifyData#errorMessage"+errorMessage);
				throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage));
			}
			else
			{
				storeVerifyData(isAdd, verifyEntryModelMap,purInstock);
				storeVerifyData(isAdd, verifyEntryModelMap,purReturn);
			}

		}else{
			storeVerifyData(isAdd, verifyEntryModelMap,purInstock);
			storeVerifyData(isAdd, verifyEntryModelMap,purReturn);
		}

	}


	/**
	 * 反写应付单核销的数据
	 * @param isAdd
	 * @param verifyEntryModelMap
	 * @param storeData
	 */
	private static void storeVerifyData(Boolean isAdd,
			Map<Long, APVerifyEntryVo> verifyEntryModelMap,
			DynamicObject[] storeData) {
		// Walks every entry of every loaded bill and changes only rows whose srcentryid is a key
		// in verifyEntryModelMap.
		for (DynamicObject bill : storeData) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entryRow : materialentry) {
				// srcentryid must hold a numeric string, because Long.valueOf throws
				// NumberFormatException otherwise.
				String srcentryid = entryRow.getString("srcentryid");
				APVerifyEntryVo apVerifyEntryVo = verifyEntryModelMap.get(Long.valueOf(srcentryid));
				//仅处理本次核销涉及的分录
				if (apVerifyEntryVo != null) {
					//原数量
					BigDecimal qty = entryRow.getBigDecimal("qty");
					//基本单位主数量
					BigDecimal basicQty = entryRow.getBigDecimal("basicqty");
					//原单待核销数量
					BigDecimal unmatchqty = entryRow.getBigDecimal("unmatchqty");
					//基本单位待核销数量
					BigDecimal unmatchbaseqty = entryRow.getBigDecimal("unmatchbaseqty");
					//本次核销数量
					BigDecimal verifyQty = apVerifyEntryVo.getVerifyQty();
					//本次核销基本单位数量
					BigDecimal verifyBaseQty = apVerifyEntryVo.getVerifyBaseQty();
					// Adding reduces the pending quantity. Example: qty 10, unmatchqty 6 (4
					// already verified), verifyQty 3 gives 10 - (4 + 3) = 3, which equals
					// unmatchqty - verifyQty; the base quantities follow the same rule.
					if (isAdd) {
						// 待核销数量 = 数量 - (已核销数量 + 本次核销数量)
						entryRow.set("unmatchqty", qty.subtract(qty.subtract(unmatchqty).add(verifyQty)));
						entryRow.set("unmatchbaseqty", basicQty.subtract(basicQty.subtract(unmatchbaseqty).add(verifyBaseQty)));
					} else {
						// Reversing adds the quantity back. Example: unmatchqty 3 plus verifyQty 3
						// gives 6.
						entryRow.set("unmatchqty", unmatchqty.add(verifyQty));
						entryRow.set("unmatchbaseqty", unmatchbaseqty.add(verifyBaseQty));
					}
				}
			}
		}
		// The whole array is saved, including bills in which no row matched.
		SRMStoreDataTraceHelper.saveStoreData(storeData);
	}

	/**
	 * Loads the tracker rows for the given bills and entries of entityKey/entryKey and returns the
	 * entry ids of each row's own id, keeping a row only when its SId entry id is one of entryIds.
	 */
	private static Set<Long> getVerifyScEntry(String entityKey,
			String entryKey, Set<Long> bills, Set<Long> entryIds) {
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityKey, entryKey,
				bills.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
		// A set, so an entry reached through several rows is listed once.
		Set<Long> verifyScEntry = new HashSet<>(bfRowList.size());
		for (BFRow bfRow : bfRowList) {
			BFRowId bfRowSId = bfRow.getSId();
			BFRowId bfRowId = bfRow.getId();
			Long bfRowSIdEntryId = bfRowSId.getEntryId();
			if (entryIds.contains(bfRowSIdEntryId)) {
				// 源分录属于本次核销的分录时, 记录下游分录id
				verifyScEntry.add(bfRowId.getEntryId());
			}
		}
		log.info("VerifyService#handleVerifyData#verifyScEntry" + verifyScEntry);
		return verifyScEntry;
	}


}
