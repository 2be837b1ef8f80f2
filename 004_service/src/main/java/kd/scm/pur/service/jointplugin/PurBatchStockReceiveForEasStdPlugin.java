/*
 * Builds the integration-platform request that creates a receipt on the connected system from a
 * batch of outbound rows. Each row with a PO entry id becomes a flat detail map keyed by entryid1.
 * The details are grouped into lists by billid1 and stored with an org number-to-id map, a
 * receiving-status parameter and botpNumber. The result is wrapped with tobilltype "receive" and
 * action "receive", and routing is set to the "isc" cloud, the "iscb" app, the channel's link and
 * source numbers and the doIerp2Receive facade.
 */
package kd.scm.pur.service.jointplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.PurBatchStockHelper;

public final class PurBatchStockReceiveForEasStdPlugin extends AbstractCustomParamPlugin {

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
		// Taken from the custom parameters and forwarded unchanged in the grouped data; it is null
		// when the key is not set.
		String botpNumber = (String) getMultiCustomParam().get("botpNumber");
		// Its values become extFieldSet, and the whole map drives assembleExtStockData, so both
		// refer to the same fields.
		Map<String, String> bottachExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
		Map<String, Object> dataMap = new HashMap<String, Object>(8);
		// Org number to org id over all kept rows; a repeated org number keeps the last id
		// written.
		Map<String, String> org_IdMap = new HashMap<String, String>(1024);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> detailMap = new HashMap<String, Object>();
            Object srcEntryId = dynamicObject.get("poentryid1");
            // A row is skipped when its PO entry id is null or blank after trimming, and it then
            // adds nothing to any map.
            if (srcEntryId == null || srcEntryId.toString().trim().isEmpty()) {
                continue;
            }
            DynamicObject orgDyn = dynamicObject.getDynamicObject("org1");
            org_IdMap.put(orgDyn.getString("number"), orgDyn.getString("id"));
            BigDecimal recieveQty = CommonUtil.getBigDecimalPro(dynamicObject.get("receiveqty1"));
            String entryIdStr = dynamicObject.getString("entryid1");
            String billIdStr = dynamicObject.getString("billid1");
            String billNoStr = dynamicObject.getString("billno1");
            Date proddate = dynamicObject.getDate("proddate1");
            Date duedate = dynamicObject.getDate("duedate1");
            String lot1 = dynamicObject.getString("lot1");
            String suplot1 = dynamicObject.getString("suplot1");

            detailMap.put("entryId", srcEntryId);
            detailMap.put("billid", dynamicObject.get("pobillid1"));
            detailMap.put("qty", recieveQty);
            detailMap.put("srcEntryId", entryIdStr);
            detailMap.put("srcBillId", billIdStr);
            detailMap.put("srcBillNo", billNoStr);
            // A date appears twice, as a yyyy-MM-dd string under proddate/duedate and as the Date
            // under mfg/exp; a null date gives "" under both.
            detailMap.put("proddate", proddate == null ? "" : DateUtil.date2str(proddate, "yyyy-MM-dd"));
            detailMap.put("mfg", proddate == null ? "" : proddate);
            detailMap.put("duedate", duedate == null ? "" : DateUtil.date2str(duedate, "yyyy-MM-dd"));
            detailMap.put("exp", duedate == null ? "" : duedate);
            detailMap.put("lot", lot1);
            detailMap.put("suplot", suplot1);
            // The extFieldSet key is present only for channels that have the "eas" joint type.
            if(SystemJointChannelHelper.hasSpecJointType(this.getScDataChannelInfo().getChannelId(), "eas")) {
            	detailMap.put("extFieldSet", bottachExtEntryPro.values());
            }
            // This merge comes after the fixed keys, so an extension key with the same name
            // replaces the standard value.
            detailMap.putAll(PurBatchStockHelper.assembleExtStockData(dynamicObject, bottachExtEntryPro));
            // Keyed by entryid1: when two rows share that id, the later detail map replaces the
            // earlier one.
            dataMap.put(entryIdStr, detailMap);
        }
        // When no row survives, the returned args have no routing and no "data" entry.
        if (!dataMap.isEmpty()) {
            // 按源单进行分组
            Map<String, Object> groupedData = new HashMap<>();
            dataMap.forEach((key, val) -> {
                Map<String, Object> data = (Map<String, Object>) val;
                // Example: details e1 and e2 under srcBillId B1 and e3 under B2 give {B1:[e1,e2],
                // B2:[e3]}. List order follows HashMap iteration, and a missing srcBillId groups
                // under "null".
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });

            groupedData.put("billstatus1", org_IdMap);
            groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
            groupedData.put("botpNumber", botpNumber);

            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "receive");
            param.put("billtype", "pur_outstock");
            param.put("data", groupedData);
            param.put("action", "receive");
            param.put("code", "200");
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.setIscLinkNumber(this.getScDataChannelInfo().getIscLinkNumber());//ISC连接编码
            multiCosmicIscParamArgs.setIscSourceNumber(this.getScDataChannelInfo().getIscDataSourceNumber());//ISC数据源编码
            
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doIerp2Receive";//接口地址
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, this.getScDataChannelInfo(), facdeService);
            // The request body is attached after routing is set, under the custom key "data".
            multiCosmicIscParamArgs.putCustomMap("data", param);
        }
        // JSON serialisation of the args happens only when INFO logging is on.
        if(this.logger.isInfoEnabled()){
        	this.logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
		return multiCosmicIscParamArgs;
	}
}
