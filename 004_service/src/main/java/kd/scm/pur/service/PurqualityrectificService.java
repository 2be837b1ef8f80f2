/*
 * Reverses the downstream quality-rectification bills created from the given source bills so that
 * those sources are freed. It finds each source's target bill through the conversion tracker and
 * loads the targets' feedback and cancel status. Targets are then un-audited and deleted, and the
 * source ids that end up with no target are reported back. The result map always carries "success"
 * as true; which ids were cleared is reported under "ids", and any refusal or failure text under
 * "message".
 */
package kd.scm.pur.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.common.util.ExceptionUtil;

public class PurqualityrectificService {
	private static Log log = LogFactory.getLog(PurqualityrectificService.class);
	/**
	 * Source entity key passed to the tracker lookup; the ids given to the method are ids of this
	 * entity.
	 */
	private final static String QCQI_CORRECTANDPREVENT = "qcqi_correctandprevent";
	/**
	 * Takes source bill ids and returns a map with "ids", "success" and "message"; errors during
	 * the operations are logged and folded into the result rather than thrown.
	 */
	public Map<String, Object> unAuditAndDeleteBill(Long[] ids) throws Exception{
		Map<String, Object> result = new HashMap<>();
		Map<Long,List<BFRow>> map = BFTrackerServiceHelper.findDirtTargetBills(QCQI_CORRECTANDPREVENT, ids);
		//key：qcqi_correctandprevent 的id,value:qcqi_correctandprevent 即源单id下推到pur_qualityrectific的id
		Map<Long, Long> mapEntry=new HashMap<Long, Long>(8);
		for(Entry<Long, List<BFRow>> entry :map.entrySet()){
			List<BFRow> value = entry.getValue();
			for(BFRow bfrow:value){
				// Tracker rows lacking a source or target reference are skipped.
				if(bfrow.getSId() != null && bfrow.getId() != null){
					// Keeps one target per source: if a source has several target rows, the last
					// one read overwrites the earlier ones.
					mapEntry.put(bfrow.getSId().getBillId(), bfrow.getId().getBillId());
				}
			}
		}
		// No downstream bills at all, so every input id counts as cleared with nothing deleted.
		if(CollectionUtils.isEmpty(mapEntry)){
			result.put("ids", Arrays.asList(ids));
			result.put("success", true);
			result.put("message", "success");
			return result;
		}
		List<Long> successIdList = new ArrayList<Long>();
		List<Long> idList=new ArrayList<Long>();
		// Ids with no target count as cleared from the start; ids whose target is deleted are
		// added later.
		for (Long id : ids) {
			if(!mapEntry.containsKey(id)){
				successIdList.add(id);
			}
		}
        result.put("success", true);
        result.put("ids", successIdList);
		Collection<Long> values = mapEntry.values();
		StringBuilder sb = new StringBuilder();
		QFilter qf = new QFilter("id", "in", values);
		DynamicObject[] loads = BusinessDataServiceHelper.load("pur_qualityrectific", "id,"
				+ "billno,icastatus,pcastatus,verifystatus,cancelstatus", new QFilter[] {qf });
		for(DynamicObject dataEntity : loads) {
			Long pkValue = (Long) dataEntity.getPkValue();
			String billno = dataEntity.getString("billno");
			String icastatus = dataEntity.getString("icastatus");
			String pcastatus = dataEntity.getString("pcastatus");
			String verifystatus = dataEntity.getString("verifystatus");
			String cancelstatus = dataEntity.getString("cancelstatus");
			// A cancel status of "Z" blocks deletion, whatever the three feedback statuses are.
			if("Z".equals(cancelstatus)) {
				sb.append(ResManager.loadKDString("质量整改单", "PurqualityrectificService_2", "scm-pur-mservice", new Object[0])).
				append(billno).append(ResManager.loadKDString("已取消反馈，不允许删除。", "PurqualityrectificService_4", "scm-pur-mservice", new Object[0]))
				.append(System.lineSeparator());
			}
			else if ((QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus)
					|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(icastatus))
					&& (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
							|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(pcastatus))
					&& (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)
					|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(verifystatus))) {
				idList.add(pkValue);
			} else{
				sb.append(ResManager.loadKDString("质量整改单", "PurqualityrectificService_2", "scm-pur-mservice", new Object[0])).
				append(billno).append(ResManager.loadKDString("供应商已反馈，不允许删除。", "PurqualityrectificService_3", "scm-pur-mservice", new Object[0])).append(System.lineSeparator());
			}
		}
		// Nothing passed the status check, so the result lists only the untouched ids plus the
		// refusal messages.
		if(CollectionUtils.isEmpty(idList)){
			result.put("message", sb.toString());
			return result;
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		String failMeaasge = ResManager.loadKDString("质量整改单删除失败，不允许删除。", "PurqualityrectificService_5", "scm-pur-mservice", new Object[0]);
		// Set before any operation so that every early return below reports the generic failure
		// message.
		result.put("message", failMeaasge);
		try {
			// Deletion runs only after un-audit, and only on the pks the un-audit reports as
			// successful.
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "pur_qualityrectific", idList.toArray(), option);
			if(null == unAuditResult) {
				return result;
			}
			if (CollectionUtils.isEmpty(unAuditResult.getSuccessPkIds())) {
				log.error("@@@PurqualityrectificService.unAuditAndDeleteBill反审核失败，实体pur_qualityrectific" + ExceptionUtil
						.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
				return result;
			}
		    List<Object> unAuditSuccessPkIds = unAuditResult.getSuccessPkIds();
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pur_qualityrectific", unAuditSuccessPkIds.toArray(), option);
			if(null == deleteResult) {
				return result;
			}
			if (CollectionUtils.isEmpty(deleteResult.getSuccessPkIds())) {
				log.error("@@@PurqualityrectificService.unAuditAndDeleteBill删除失败，实体pur_qualityrectific" + ExceptionUtil
						.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
				return result;
			}
		    List<Object> targetBillIds = deleteResult.getSuccessPkIds();
			// Maps each deleted target id back to its source id by scanning the source-to-target
			// map.
			for(Object targetBillId:targetBillIds) {
				Long targetBillIdLong = (Long)targetBillId;
				//key：qcqi_correctandprevent 的id即源单id,value是pur_qualityrectific的id
				for (Entry<Long, Long> entry : mapEntry.entrySet()) {
					Long key = entry.getKey();
					Long value = entry.getValue();
					if(targetBillIdLong.equals(value)) {
						successIdList.add(key);
					}
				}
			}
			result.put("ids", successIdList);
			// Refusal messages for skipped bills are still reported even when some deletions
			// succeeded.
			result.put("message", sb.length() > 0 ? sb.toString() : "success");
			return result;

		} catch (Exception e) {
			// The exception is logged and swallowed; the result keeps the failure message and the
			// ids that had no target.
			log.error("@@@PurqualityrectificService.unAuditAndDeleteBill删除失败，实体pur_qualityrectific" + ExceptionUtil.getStackTrace(e));
			return result;
		}
	}
}
