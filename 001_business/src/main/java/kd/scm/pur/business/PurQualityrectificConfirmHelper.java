/*
 * Turns a problem notice into request-parameter maps for the rectification confirmation steps and
 * appends them to a caller-owned list. buildReqParamList is the only entry point. It acts only on
 * source type "2" with at least one material row, and takes the request id from that row's
 * srcbillid. The status string picks one of three builders, each of which starts a map holding
 * "id". Step builders copy only rows whose source field is "B" into lists under entry_step2 to
 * entry_step8, with attachment lists from buildAtta, and add each list only when it is non-empty.
 * Nothing is returned; the caller's list is the output.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class PurQualityrectificConfirmHelper {

	/**
	 * Appends at most one map per call, since status can equal only one of "ica", "pca" or
	 * "verify". Any other status appends nothing. isICAPCA is unboxed only on the "pca" path, so
	 * it must be non-null there.
	 */
	public static void buildReqParamList(DynamicObject problemnotice, List<Map<String, Object>> reqParamList,
			String status, Boolean isICAPCA) {

		String srctype = problemnotice.getString("srctype");// 获取单据的来源类型
		// Any other source type leaves reqParamList untouched.
		if (!"2".equals(srctype)) {
			return;
		}
		DynamicObjectCollection materialentry = problemnotice.getDynamicObjectCollection("materialentry");
		if (CollectionUtils.isEmpty(materialentry)) {
			return;
		}
		// The id comes from the first material row only; later rows are never read here.
		DynamicObject entry = materialentry.get(0);
		String srcbillidStr = entry.getString("srcbillid");// 获取源单ID
		// srcbillid must hold a decimal long, or Long.parseLong throws before anything is
		// appended.
		Long srcbillid = Long.parseLong(srcbillidStr);// 字符串转long
		if ("ica".equals(status)) {
			icaConfirm(problemnotice, srcbillid, reqParamList);
		}

		if ("pca".equals(status)) {
			pcaConfirm(problemnotice, srcbillid, reqParamList, isICAPCA);
		}
		
		if ("verify".equals(status)) {
			verifyConfirm(problemnotice, srcbillid, reqParamList);
		}
	}

	/**
	 * 分析组织&整改执行确认
	 *
	 * @param problemnotice
	 * @param srcbillid
	 * @param reqParamList
	 */
	private static void icaConfirm(DynamicObject problemnotice, Long srcbillid, List<Map<String, Object>> reqParamList) {
		// If no step rows qualify, the map still goes into the list carrying only "id".
		Map<String, Object> reqParamMap = new HashMap<>(16);
		reqParamMap.put("id", srcbillid);
		icaConfrimParambuild(problemnotice, reqParamMap);
		reqParamList.add(reqParamMap);
	}

	/**
	 * 根本原因&纠正方案确认
	 *
	 * pcaConfirm:
	 *
	 * @param problemnotice
	 * @param srcbillid
	 * @param reqParamList
	 */
	private static void pcaConfirm(DynamicObject problemnotice, Long srcbillid, List<Map<String, Object>> reqParamList,
			Boolean isICAPCA) {
		Map<String, Object> reqParamMap = new HashMap<>(16);
		reqParamMap.put("id", srcbillid);
		// With isICAPCA set, the same map carries entry_step2 and entry_step4 alongside
		// entry_step5 and entry_step6, so one request confirms both stages.
		if (isICAPCA) {// 同时带上分析组织&整改执行数据
			icaConfrimParambuild(problemnotice, reqParamMap);
		}
		pcaConfirmParamBuild(problemnotice, reqParamMap);
		reqParamList.add(reqParamMap);
	}

	/**
	 * 验证结果确认 verifyConfirm:
	 *
	 * @param problemnotice
	 * @param srcbillid
	 * @param reqParamList
	 */
	private static void verifyConfirm(DynamicObject problemnotice, Long srcbillid, List<Map<String, Object>> reqParamList) {
		Map<String, Object> reqParamMap = new HashMap<>(16);
		reqParamMap.put("id", srcbillid);
		verifyConfirmParamBuild(problemnotice, reqParamMap);
		reqParamList.add(reqParamMap);
	}

	/**
	 * 分析组织&整改执行
	 *
	 * icaConfrimParambuild:
	 *
	 * @param problemnotice
	 * @param reqParamMap
	 */
	private static void icaConfrimParambuild(DynamicObject problemnotice, Map<String, Object> reqParamMap) {
		// Team rows with teamsource "B" become role, name, contactway (taken from phone) and
		// department entries. For example, two rows with sources "A" and "B" give a one-element
		// entry_step2.
		DynamicObjectCollection recteamentry = problemnotice.getDynamicObjectCollection("recteamentry");
		List<Map<String, Object>> entry_step2 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : recteamentry) {
			Map<String, Object> entry_step2Map = new HashMap<String, Object>(16);
			String teamsource = dy.getString("teamsource");
			if ("B".equals(teamsource)) {
				entry_step2Map.put("role", dy.getString("teamroles"));
				entry_step2Map.put("name", dy.getString("name"));
				entry_step2Map.put("contactway", dy.getString("phone"));
				entry_step2Map.put("department", dy.getString("department"));
				entry_step2.add(entry_step2Map);
			}
		}
		// The key is left out entirely when nothing qualifies, so the receiver sees no key rather
		// than an empty list. The same rule holds for every step list below.
		if (!CollectionUtils.isEmpty(entry_step2)) {
			reqParamMap.put("entry_step2", entry_step2);
		}

		// 整改执行
		DynamicObjectCollection rectmentry = problemnotice.getDynamicObjectCollection("rectmentry");
		List<Map<String, Object>> entry_step4 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : rectmentry) {
			Map<String, Object> entry_step4Map = new HashMap<String, Object>(16);
			String tmsource = dy.getString("tmsource");
			if ("B".equals(tmsource)) {
				entry_step4Map.put("tmpact", dy.getString("describe"));// 描述
				entry_step4Map.put("validresultrmp", dy.getString("verify"));// 验证结果
				entry_step4Map.put("responsertmp", dy.getString("tmhead"));// 责任人
				// The completion date is passed on as the Date object, not as formatted text.
				entry_step4Map.put("fiinishtimetmp", dy.getDate("completiontime"));// 完成日期
				entry_step4Map.put("remarktmp", dy.getString("tmmemo"));// 备注
				// Each step reads attachments from its own field: rectmatta here, then recevatta,
				// recpmatta, reccaatta and recfmatta in the other builders.
				List<Map<String, Object>> attachMents = buildAtta("rectmatta", dy);
				entry_step4Map.put("provetmp", attachMents);// 证明
				entry_step4.add(entry_step4Map);
			}
		}
		if (!CollectionUtils.isEmpty(entry_step4)) {
			reqParamMap.put("entry_step4", entry_step4);
		}
	}

	/**
	 * Copies fpkid, fbasedataid and fbasedataid_id from each attachment row as raw values. Unlike
	 * the step lists, an empty attachment collection still yields an empty list, which the callers
	 * put under their prove key.
	 */
	private static List<Map<String, Object>> buildAtta(String field, DynamicObject dy) {
		DynamicObjectCollection files = dy.getDynamicObjectCollection(field);
		List<Map<String, Object>> attachMents = new LinkedList<Map<String, Object>>();
		for (DynamicObject file : files) {
			Map<String, Object> attachMent = new HashMap<String, Object>(16);
			attachMents.add(attachMent);
			attachMent.put("fpkid", file.get("fpkid"));
			attachMent.put("fbasedataid", file.get("fbasedataid"));
			attachMent.put("fbasedataid_id", file.get("fbasedataid_id"));
		}
		return attachMents;
	}

	/**
	 * 验证结果确认
	 *
	 * verifyConfirmParamBuild:
	 *
	 * @param problemnotice
	 * @param reqParamMap
	 */
	private static void verifyConfirmParamBuild(DynamicObject problemnotice, Map<String, Object> reqParamMap) {
		// Evaluation rows feed entry_step7 and prevention-measure rows feed entry_step8, each
		// filtered on its own source field equal to "B".
		DynamicObjectCollection receventry = problemnotice.getDynamicObjectCollection("receventry");
		List<Map<String, Object>> entry_step7 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : receventry) {
			Map<String, Object> entry_step7Map = new HashMap<String, Object>(16);
			String evsource = dy.getString("evsource");
			if ("B".equals(evsource)) {
				entry_step7Map.put("statusbefore", dy.getString("verifydescription"));// 验证方案
				entry_step7Map.put("responserec", dy.getString("evhead"));// 责任人
				entry_step7Map.put("fiinishtimeec", dy.getDate("evcompletiontime"));// 完成日期
				entry_step7Map.put("remarkec", dy.getString("evmemo"));// 备注
				List<Map<String, Object>> attachMents = buildAtta("recevatta", dy);
				entry_step7Map.put("proveec", attachMents);// 证明
				entry_step7.add(entry_step7Map);
			}
		}
		if (!CollectionUtils.isEmpty(entry_step7)) {
			reqParamMap.put("entry_step7", entry_step7);
		}

		DynamicObjectCollection recpmentry = problemnotice.getDynamicObjectCollection("recpmentry");
		List<Map<String, Object>> entry_step8 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : recpmentry) {
			Map<String, Object> entry_step8Map = new HashMap<String, Object>(16);
			String pmsource = dy.getString("pmsource");
			if ("B".equals(pmsource)) {
				entry_step8Map.put("preventmeasure", dy.getString("measuredescribe"));// 防止再发生措施
				entry_step8Map.put("responserpm", dy.getString("pmhead"));// 责任人
				entry_step8Map.put("fiinishtimepm", dy.getDate("pmcompletiontime"));// 完成日期
				entry_step8Map.put("remarkpm", dy.getString("pmmemo"));// 备注
				List<Map<String, Object>> attachMents = buildAtta("recpmatta", dy);
				entry_step8Map.put("provepm", attachMents);// 证明
				entry_step8.add(entry_step8Map);
			}
		}
		if (!CollectionUtils.isEmpty(entry_step8)) {
			reqParamMap.put("entry_step8", entry_step8);
		}
	}

	/**
	 * 根本原因&纠正方案
	 *
	 * pcaConfirmParamBuild:
	 *
	 * @param problemnotice 异常通知单
	 * @param reqParamMap
	 */
	private static void pcaConfirmParamBuild(DynamicObject problemnotice, Map<String, Object> reqParamMap) {
		// Cause rows feed entry_step5 and correction rows feed entry_step6, with the same "B"
		// filter on casource and fmsource.
		DynamicObjectCollection reccauseentry = problemnotice.getDynamicObjectCollection("reccauseentry");
		List<Map<String, Object>> entry_step5 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : reccauseentry) {
			Map<String, Object> entry_step5Map = new HashMap<String, Object>(16);
			String casource = dy.getString("casource");
			if ("B".equals(casource)) {
				entry_step5Map.put("cause", dy.getString("suspiciousreason"));// 可疑原因
				entry_step5Map.put("validresultca", dy.getString("verificationresult"));// 验证结果
				// isrootcause is read as a string and passed on as is under isprimarycause.
				entry_step5Map.put("isprimarycause", dy.getString("isrootcause"));// 是否为根本原因
				entry_step5Map.put("responserca", dy.getString("cahead"));// 责任人
				entry_step5Map.put("fiinishtimeca", dy.getDate("cacompletiontime"));// 完成日期
				entry_step5Map.put("remarkca", dy.getString("camemo"));// 备注
				List<Map<String, Object>> attachMents = buildAtta("reccaatta", dy);
				entry_step5Map.put("proveca", attachMents);// 证明
				entry_step5.add(entry_step5Map);
			}
		}
		if (!CollectionUtils.isEmpty(entry_step5)) {
			reqParamMap.put("entry_step5", entry_step5);
		}

		DynamicObjectCollection recfmentry = problemnotice.getDynamicObjectCollection("recfmentry");
		List<Map<String, Object>> entry_step6 = new LinkedList<Map<String, Object>>();
		for (DynamicObject dy : recfmentry) {
			Map<String, Object> entry_step6Map = new HashMap<String, Object>(16);
			String fmsource = dy.getString("fmsource");
			if ("B".equals(fmsource)) {
				entry_step6Map.put("correctmeasure", dy.getString("fmdescribe"));// 纠正措施
				entry_step6Map.put("validresultcm", dy.getString("fmverify"));// 验证结果
				entry_step6Map.put("responsercm", dy.getString("fmhead"));// 责任人
				entry_step6Map.put("fiinishtimecm", dy.getDate("fmcompletiontime"));// 完成日期
				entry_step6Map.put("remarkcm", dy.getString("fmmemo"));// 备注
				List<Map<String, Object>> attachMents = buildAtta("recfmatta", dy);
				entry_step6Map.put("provecm", attachMents);// 证明
				entry_step6.add(entry_step6Map);
			}
		}
		if (!CollectionUtils.isEmpty(entry_step6)) {
			reqParamMap.put("entry_step6", entry_step6);
		}
	}
}
