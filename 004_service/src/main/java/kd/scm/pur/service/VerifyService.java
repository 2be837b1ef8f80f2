/*
 * Applies or reverses verification quantities on purchase inbound bill entries, taking its input
 * either from a distributed-transaction call or from a JSON string. doExecute reads "isverify" and
 * "disposelist" from a CommonParam and routes them to apVerify or apUnVerify; these two act only
 * when the cosmic configuration is present. execVerifyData parses JSON and acts only when the XK
 * configuration is present. Every path ends in handleVerifyData, which merges rows by entry id.
 * For the cosmic channel it then stores only entries of bills whose supplier is collaborative; for
 * the XkCloud channel it stores entries grouped by verify relation.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.consts.APVerifyEntryVo;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;
import kd.scm.pur.common.util.StoreVerifyServiceXkDataUtil;

public class VerifyService extends BaseECService implements IVerifyService {

	private static Log log = LogFactory.getLog(VerifyService.class);

	/**
	 * When "isverify" is missing or not a Boolean, nothing is processed and the response comes
	 * back without the success and message keys.
	 */
	@Override
	protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
		log.info("VerifyService#doExecute");
		CommonDtxResponse result = new CommonDtxResponse();
		if (param instanceof CommonParam) {
			Map<String, Object> mapAll = ((CommonParam) param).getAll();

			Object disposelist = mapAll.get("disposelist");
			Object isverify = mapAll.get("isverify");
			if (isverify instanceof Boolean) {
				if ((Boolean) isverify) {
					apVerify((List<Map<String, Object>>) disposelist);
				} else {
					apUnVerify((List<Map<String, Object>>) disposelist);
				}
				// Success is reported only after the handler returns; any exception from the
				// handler propagates instead.
				result.put("success", true);
				result.put("message", "ok");
			}
		} else {
			// Any parameter type other than CommonParam is rejected with an exception rather than
			// an empty response.
			String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
			log.warn(
					"VerifyService#apVerify" + errorMessage + "参数必须是一个kd.bos.kdtx.common.CommonParam");
			throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
		}

		return result;
	}

	/**
	 * 采购核销
	 *
	 * @param disposeList
	 * @throws KDException
	 */
	@Override
	public void apVerify(List<Map<String, Object>> disposeList) throws KDException {
		log.info("VerifyService#apVerify");

		// A null or empty list is rejected before the configuration check, so it fails even where
		// no configuration applies.
		if (disposeList == null || disposeList.isEmpty()) {
			String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
			log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
			throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
		}

		// Without the cosmic configuration the call returns silently and stores nothing; true
		// marks the data as an addition.
		if (ApiConfigUtil.hasCQScmConfig()) {
			handleVerifyData(disposeList, "cosmic", true);
		}
	}

	@Override
	public void execVerifyData(String disposeList, Boolean isVerify) throws KDException {
		log.info("VerifyService#apVerify");
		// The JSON text must be non-empty; it is parsed into a list of maps, one per row.
		if (disposeList == null || disposeList.isEmpty()) {
			String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
			log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
			throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
		}
		try {
			List<Map<String, Object>> mapList = SerializationUtils.fromJsonString(disposeList, List.class);
			if (ApiConfigUtil.hasXKScmConfig()) {
				// isVerify is unboxed here, so a null value fails inside the try and is reported
				// through the conversion error below.
				handleVerifyData(mapList, "XkCloud", isVerify);
			}
		} catch (Exception e) {
			// The catch wraps every exception in the block, including failures from storing, with
			// the same error code and the underlying message.
			String errorMessage = MessageFormat.format(ResManager.loadKDString("需要处理的数据转换失败，请检查参数{0}", "VerifyService_1", "scm-pur-mservice"), e.getMessage());
			log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
			throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
		}
	}

	/**
	 * @param disposeList
	 * @throws KDException
	 */
	@Override
	public void apUnVerify(List<Map<String, Object>> disposeList) throws KDException {
		log.info("VerifyService#apUnVerify");

		// Same precondition as apVerify, although the warning is logged at info level.
		if (disposeList == null || disposeList.isEmpty()) {
			String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
			log.info("VerifyService#apUnVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
			throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
		}

		// false tells the store to remove the quantities instead of adding them.
		if (ApiConfigUtil.hasCQScmConfig()) {
			handleVerifyData(disposeList, "cosmic", false);
		}

	}

	/**
	 * Builds one APVerifyEntryVo per entry id and collects the owning bill ids, then filters or
	 * groups these per channel before storing.
	 */
	@SuppressWarnings("unchecked")
	private void handleVerifyData(List<Map<String, Object>> disposeList, String dataChannel, boolean isAdd) {
		Map<Long, APVerifyEntryVo> verifyEntryModelMap = new HashMap<>(disposeList.size());
		// These defaults apply only when no row qualifies; each qualifying row overwrites
		// entityKey and verifyRelationParam, so the last row's values win.
		String entityKey = "im_purinbill";
		String entryKey = "billentry";
		String verifyRelationParam = "purself";
		Set<Long> bills = new HashSet<>(disposeList.size());
		for (Map<String, Object> map : disposeList) {
			Object verifyrelation = map.get("verifyrelation");
			// Rows without a verify relation are skipped and contribute neither an entry nor a
			// bill id.
			if (verifyrelation == null) {
				continue;
			}
			log.info("VerifyService#handleVerifyData#verifyrelation:" + verifyrelation);
			// Rows whose relation fails this check are dropped as well.
			if (StoreVerifyServiceDataUtil.checkVerifyRelation((String) verifyrelation)) {
				Long entrypk = Long.valueOf(map.get("entrypk").toString());

				APVerifyEntryVo apVerifyEntryVo = verifyEntryModelMap.get(entrypk);
				// 核销数量
				Object verifyqty = map.get("verifyqty");
				// 核销基本数量
				Object verifybaseqty = map.get("verifybaseqty");
				// Repeated rows for the same entry add their quantities. For example, rows with
				// entrypk 5 and verifyqty 3 and 2 give one entry with quantity 5, which keeps the
				// first row's entity, pk, relation and written-off flag.
				if (apVerifyEntryVo != null) {
					if (verifyqty != null) {
						apVerifyEntryVo
								.setVerifyQty(apVerifyEntryVo.getVerifyQty().add(new BigDecimal(verifyqty.toString())));
					}
					if (verifybaseqty != null) {
						apVerifyEntryVo.setVerifyBaseQty(
								apVerifyEntryVo.getVerifyBaseQty().add(new BigDecimal(verifybaseqty.toString())));
					}
				} else {
					apVerifyEntryVo = new APVerifyEntryVo();
					apVerifyEntryVo.setEntity((String) map.get("entity"));
					apVerifyEntryVo.setEntityId(Long.valueOf(map.get("pk").toString()));
					apVerifyEntryVo.setEntryPk(Long.valueOf(map.get("entrypk").toString()));
					apVerifyEntryVo.setVerifyRelation((String) verifyrelation);
					Object iswrittenoffverify = map.get("iswrittenoffverify");
					if (iswrittenoffverify != null) {
						apVerifyEntryVo.setIswrittenoffverify((Boolean) iswrittenoffverify);
					}
					if (verifyqty != null) {
						apVerifyEntryVo.setVerifyQty(new BigDecimal(verifyqty.toString()));
					}
					if (verifybaseqty != null) {
						apVerifyEntryVo.setVerifyBaseQty(new BigDecimal(verifybaseqty.toString()));
					}

					verifyEntryModelMap.put(apVerifyEntryVo.getEntryPk(), apVerifyEntryVo);

				}
				// This runs for both new and merged entries; the set absorbs duplicate bill ids.
				bills.add(apVerifyEntryVo.getEntityId());
				entityKey = apVerifyEntryVo.getEntity();
				verifyRelationParam = apVerifyEntryVo.getVerifyRelation();
			}

		}
		log.info("VerifyService#handleVerifyData#verifyEntryModelMap" + verifyEntryModelMap);
		if ("cosmic".equals(dataChannel)) {
			// 过滤出是协同的数据
			Set<Long> scbillIds = new HashSet<>(disposeList.size());
			// Queries the bills in the last row's entity, reading each supplier's collaboration
			// flag; try-with-resources closes the data set.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey,
					"id,supplier.issuppcolla issuppcolla", new QFilter[] { new QFilter("id", "in", bills) }, "id")) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Boolean issuppcolla = row.getBoolean("issuppcolla");
					if (Boolean.TRUE.equals(issuppcolla)) {
						Long billId = row.getLong("id");
						scbillIds.add(billId);
					}
				}
			}

			log.info("VerifyService#handleVerifyData#scbillIds" + scbillIds);
			// If no bill has a collaborative supplier, nothing is stored for this channel.
			if (!scbillIds.isEmpty()) {
				// 过滤出是协同数据的单据
				bills.removeIf(billId -> !scbillIds.contains(billId));
				log.info("VerifyService#handleVerifyData#bills:after" + bills);
				// 过滤出是协同数据的单据分录
				verifyEntryModelMap.entrySet().removeIf(entryVoEntry -> !scbillIds.contains(entryVoEntry.getValue().getEntityId()));
				log.info("VerifyService#handleVerifyData#verifyEntryModelMap:after" + verifyEntryModelMap);
				// One call covers every entry, using the verify relation of the last qualifying
				// row.
				StoreVerifyServiceDataUtil.storeVerifyDataFactory(verifyRelationParam, bills, verifyEntryModelMap, isAdd);
			}
		} else if ("XkCloud".equals(dataChannel)) {
			// Groups entries by verify relation, keyed by entry id as a string, so each relation
			// is stored separately.
			Map<String, Map<String, APVerifyEntryVo>> verifyrelationMap = new HashMap<>(disposeList.size());

			for (Map.Entry<Long, APVerifyEntryVo> entry : verifyEntryModelMap.entrySet()) {
				Map<String, APVerifyEntryVo> verifyEntryXkModelMap = verifyrelationMap
						.get(entry.getValue().getVerifyRelation());
				if (verifyEntryXkModelMap != null) {
					verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
				} else {
					verifyEntryXkModelMap = new HashMap<>(disposeList.size());
					verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
				}
				// putIfAbsent registers a newly created inner map the first time its relation
				// appears; an existing group is updated in place.
				verifyrelationMap.putIfAbsent(entry.getValue().getVerifyRelation(), verifyEntryXkModelMap);
			}
			// Each group receives the full, unfiltered set of bill ids.
			for (Map.Entry<String, Map<String, APVerifyEntryVo>> entry : verifyrelationMap.entrySet()) {
				StoreVerifyServiceXkDataUtil.storeVerifyDataFactory(entry.getKey(), bills, entry.getValue(), isAdd);
			}
		}
	}

}
