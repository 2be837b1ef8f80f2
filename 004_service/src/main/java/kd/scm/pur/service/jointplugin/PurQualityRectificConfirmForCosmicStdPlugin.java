/*
 * Decides whether a batch of rectification records may be synced, then packs them into a Cosmic
 * standard microservice call to the qcqi app's CorrectPreventService.batchAddNewEntry.
 * verifyEnable rejects the whole batch unless every record has source type "2" and no inspection
 * status awaits rectification feedback. assembleJointParam classifies each record by which of its
 * three statuses are confirmed and hands it to PurQualityrectificConfirmHelper, which appends
 * request entries to one shared list sent under the key reqParamList.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.pur.business.PurQualityrectificConfirmHelper;

public final class PurQualityRectificConfirmForCosmicStdPlugin extends AbstractCustomParamPlugin {

	/**
	 * The logger is keyed to the helper class, so these messages appear under that helper's log
	 * category.
	 */
	private static final Log log = LogFactory.getLog(PurQualityrectificConfirmHelper.class);

	@Override
	protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {

		// One failing record makes the whole batch return false; an empty list skips the loop and
		// returns true.
		for (DynamicObject dataEntity : dynamicObjects) {

			String srctype = dataEntity.getString("srctype");
			// 来源类型不为"2"时不同步
			if (!"2".equals(srctype)) {
				return false;
			}

			// 产检单状态【待整改反馈】不同步
			String icastatus = dataEntity.getString("icastatus");
			// 验货单状态【待整改反馈】不同步
			String pcastatus = dataEntity.getString("pcastatus");
			// 关检单状态【待整改反馈】不同步
			String verifystatus = dataEntity.getString("verifystatus");

			// Constants sit on the left of equals, so a null status counts as not pending rather
			// than throwing.
			if (QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(icastatus)
					|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(pcastatus)
					|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(verifystatus)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<DynamicObject> getDynamicObjects(final Long[] pkIds) {
		return super.loadDynamicObjects(pkIds);
	}

	@Override
	protected ScMultiParamArgs assembleJointParam(final List<DynamicObject> list) {
		
		// 构造调用参数
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new LinkedHashMap<>(16);

        // 本云id
        cosmicStdParamArgs.setCloudId("qmc");
        // 本云下的应用id
        cosmicStdParamArgs.setAppId("qcqi");
        // 对外暴露的接口服务名
        cosmicStdParamArgs.setServiceName("CorrectPreventService");
        // 对内真正调用的服务的方法名
        cosmicStdParamArgs.setMethodName("batchAddNewEntry");
        // 对内真正调用的服务的方法，对应的参数类型
        cosmicStdParamArgs.setParamType(MServiceParamType.PARAMLIST);
        
        // 组装数据
        List<Map<String, Object>> reqParamList = new LinkedList<>();
        log.info("调用质量云微服务开始。");

		for (DynamicObject dataEntity : list) {

			// 产检单状态【已确认】同步
			String icastatus = dataEntity.getString("icastatus");
			// 验货单状态【已确认】同步
			String pcastatus = dataEntity.getString("pcastatus");
			// 关检单状态【已确认】同步
			String verifystatus = dataEntity.getString("verifystatus");

			// Stays empty when no branch matches, e.g. only pcastatus confirmed, and the helper is
			// still called with that empty value.
			String status = "";
			// 产检与验货是否同时确认
			Boolean isICAPCA = false;
			// Only ica confirmed gives "ica"; ica and pca confirmed give "pca"; both tests require
			// verify unconfirmed.
			if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
					&& !QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus) && !QualityRectificEnum.CONFIRMED
							.getValue().equals(verifystatus)) {
				status = "ica";
			} else if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
					&& QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus) && !QualityRectificEnum.CONFIRMED
							.getValue().equals(verifystatus)) {
				status = "pca";

				Date icaconfirmtime = dataEntity.getDate("icaconfirmtime");
				Date pcaconfirmtime = dataEntity.getDate("pcaconfirmtime");
				// compareTo returns 0 only for identical millisecond timestamps, so confirmations
				// a second apart leave isICAPCA false.
				if (icaconfirmtime.compareTo(pcaconfirmtime) == 0) {
					isICAPCA = true;
				}
			} else {
				// Any record with verify confirmed reaches here whatever its other statuses, since
				// both earlier branches exclude it.
				if (QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
					status = "verify";
				}
			}

			// The shared LinkedList keeps entries in input record order.
			PurQualityrectificConfirmHelper.buildReqParamList(dataEntity, reqParamList, status, isICAPCA);
		}

		log.info("调用质量云微服务参数 reqParamList={}", reqParamList);
        toStockParamMap.put("reqParamList", reqParamList);
        // 对内方法对应的参数组装成paramMap
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
	}
}
