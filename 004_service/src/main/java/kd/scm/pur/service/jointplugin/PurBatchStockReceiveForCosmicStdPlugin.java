/*
 * Builds the call parameters for the scm cloud service
 * IPurSalOutStockToReceive.salOutStockToReceive, which pushes purchase orders (pm_purorderbill)
 * into receipt bills (im_purreceivebill) for a batch of outbound rows. One pass over the rows
 * fills three collections: PO bill id to its PO entry ids, PO entry id to a list of per-row field
 * maps, and the set of outbound entry ids. These collections and needWriteBillNo false make up the
 * param map. The only routing set is cloud, app, service and method.
 */
package kd.scm.pur.service.jointplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.pur.business.PurBatchStockHelper;

public final class PurBatchStockReceiveForCosmicStdPlugin extends AbstractCustomParamPlugin {

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
		
		// Passed to SDKTransferHelper for each row to collect extension field values.
		Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
		// Insertion-ordered, so PO entries keep the order in which the input first presents them.
		LinkedHashMap<String, List<Map<String, String>>> receipt = new LinkedHashMap<>(64);
		//待下推的源单分组数据。key为源单ID（即：采购订单ID）；value为需要下推的源单分录ID集合。
		Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(32);
		//本次操作的出库单分录ID集合。
		Set<String> salOutEntryIds = new HashSet<>(1024);
		for(DynamicObject bill : dynamicObjects){
			String poEntryId = bill.getString("poentryid1");//来源分录ID（即：采购订单分录ID）
			String poBillId = bill.getString("pobillid1");//来源单据ID（即：采购订单ID）
			// A row missing either PO id is skipped before any collection is filled.
			if(poEntryId.isEmpty() || poBillId.isEmpty()){
				continue;
			}
			// Both ids must parse as long, and a non-numeric value throws NumberFormatException
			// out of this method. Repeated entry ids under one bill collapse in the HashSet.
			Collection<Long> poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
			if (poEntryIdSet == null){
				poEntryIdSet = new HashSet<>(1024);
				poEntryIdSet.add(Long.parseLong(poEntryId));
				pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
			} else{
				poEntryIdSet.add(Long.parseLong(poEntryId));
				pushOrderData.put(Long.parseLong(poBillId),poEntryIdSet);
			}
			List<Map<String, String>> salOutInfoS = receipt.get(poEntryId);
            Map<String, String> salOutInfoMap = new LinkedHashMap<>(1024);
			BigDecimal receiveqty = bill.getBigDecimal("receiveqty1");
			// Only a positive quantity is sent; zero or negative leaves the qty_ key out for this
			// row.
			if(receiveqty.compareTo(BigDecimal.ZERO) > 0) {
				// Every key is suffixed with the PO entry id. A row with PO entry 7, quantity 5.00
				// and billno SO1 gives qty_7=5.00 and saloutNo_7=SO1, and toPlainString keeps the
				// scale without exponent form.
				salOutInfoMap.put("qty_"+poEntryId, receiveqty.toPlainString());//本次收货数量
			}
			String saloutNo = bill.getString("billno1");//来源单据编号
			String saloutId = bill.getString("billid1");
			String saloutEntryId = bill.getString("entryid1");
            salOutEntryIds.add(saloutEntryId);//出库单分录ID
			String suplot1 = bill.getString("suplot1");//供应商批号
            // Dates are formatted to the second, with date and time; a null date leaves its key
            // out.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date proddate1= bill.getDate("proddate1");
			Date duedate1= bill.getDate("duedate1");
			if(StringUtils.isNotEmpty(saloutNo)) {
				salOutInfoMap.put("saloutNo_"+poEntryId, saloutNo);
			}
			if(StringUtils.isNotEmpty(saloutId)) {
				salOutInfoMap.put("saloutId_"+poEntryId, saloutId);
			}
			if(StringUtils.isNotEmpty(saloutEntryId)) {
				salOutInfoMap.put("saloutEntryId_"+poEntryId, saloutEntryId);
			}
			if(StringUtils.isNotEmpty(suplot1)) {
				salOutInfoMap.put("suplot_"+poEntryId, suplot1);
			}
			if (null != proddate1 && StringUtils.isNotEmpty(sf.format(proddate1))) {
				salOutInfoMap.put("proddate_"+poEntryId, sf.format(proddate1));
			}
			if (null != duedate1 && StringUtils.isNotEmpty(sf.format(duedate1))) {
				salOutInfoMap.put("duedate_" + poEntryId, sf.format(duedate1));
			}
			// Extension values get the same _poEntryId suffix, which ties them to this PO entry.
			Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(bill,batchExtEntryPro);
			for (Map.Entry<String, String> ent: autoExtStockBill.entrySet()) {
				salOutInfoMap.put(ent.getKey()+"_"+poEntryId, ent.getValue());
			}
            // Each outbound row against one PO entry adds its own map to that entry's list, so two
            // rows on entry 7 give a list of two maps.
            if (salOutInfoS == null) {
                salOutInfoS = new ArrayList<>(64);
            }
            salOutInfoS.add(salOutInfoMap);
            receipt.put(poEntryId, salOutInfoS);
		}
		// 调用 IPurSalOutStockToReceive.salOutStockToReceive，由采购订单(pm_purorderbill)生成收货单(im_purreceivebill)
		Map<String, Object> toStockParamMap = new HashMap<>(16);
        toStockParamMap.put("sourceEntity", "pm_purorderbill");
        toStockParamMap.put("targetEntity", "im_purreceivebill");
		toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", receipt);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
		toStockParamMap.put("needWriteBillNo", Boolean.FALSE); //不需要回写单据编号
		cosmicStdParamArgs.setCloudId("scm");
		cosmicStdParamArgs.setAppId("scp");
		cosmicStdParamArgs.setServiceName("IPurSalOutStockToReceive");
		cosmicStdParamArgs.setMethodName("salOutStockToReceive");
		cosmicStdParamArgs.setParamMap(toStockParamMap);
        // The args are serialised to JSON only when INFO logging is enabled.
        if(this.logger.isInfoEnabled()){
        	this.logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
		return cosmicStdParamArgs;
	}
}
