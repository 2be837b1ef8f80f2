/*
 * Unaudits and deletes the pur_problemnotice bills generated from given qcqi_problemnotice bills,
 * unless those notices have downstream bills of their own. Targets are found through
 * BFTrackerServiceHelper. The result is a map with a "success" flag and, on refusal, a localized
 * "message".
 */
package kd.scm.pur.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class PurProblemNoticeService {

    private final static String PUR_PROBLEMNOTICE = "pur_problemnotice";
    private final static String QCQI_PROBLEMNOTICE = "qcqi_problemnotice";
    
    /**
     * ids are qcqi_problemnotice ids. When none of them has pur_problemnotice targets, nothing is
     * deleted and success is true.
     */
    public Map<String, Object> unAuditAndDeleteBill(Long[] ids) throws Exception{
        Map<String, Object> result = new HashMap<>();
        Map<String,Object> param = new HashMap<String, Object>(8);
        Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(QCQI_PROBLEMNOTICE, ids);
        Set<Long> value = findTargetBills == null? null:findTargetBills.get(PUR_PROBLEMNOTICE);
        if(value != null && value.size() > 0){
        	Map<String, HashSet<Long>> findTargetBillsByPurProb = BFTrackerServiceHelper.findTargetBills(PUR_PROBLEMNOTICE, value.toArray(new Long[0]));
            // A downstream bill on any found notice blocks the whole batch, so in that case no
            // notice is deleted.
            if (!CollectionUtils.isEmpty(findTargetBillsByPurProb)) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString("存在下游单据，不允许删除。", "PurProblemNoticeService_1", "scm-pur-mservice", new Object[0])); 
                return result;
            }
            param.put("ids", new ArrayList<>(value));
            param.put("entityName",PUR_PROBLEMNOTICE);
            BillGenericService setvice = new BillGenericService();
            // The ids and entityName in param tell BillGenericService what to unaudit and delete;
            // its result map is returned as is.
            return setvice.unAuditAndDeleteBill(param);
        }else{
            result.put("success", true);
            return result;
        }
    
    }
}
