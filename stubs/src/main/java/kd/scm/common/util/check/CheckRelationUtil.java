// Replacement for the supply-chain common library (kd.scm.common): the check (核对) relation between a bill's rows
// and the rows of the target bills pushed from them (found through their BOTP links), one "pur_checkrelation"
// record per pair: entitytype, srcbillid, srcbillno, srcentryid, tarentitytype, tarbillid, tarbillno, tarentryid.
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckRelationUtil {

    public static void createCheckRelation(List<DynamicObject> srcBills, List<DynamicObject> tarBills,
            String entityType) {
        Map<Long, DynamicObject> srcRows = new HashMap<>();
        for (DynamicObject bill : srcBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                srcRows.put(row.getLong("id"), row);
            }
        }
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject tarBill : tarBills) {
            String tarEntity = tarBill.getDataEntityType().getName();
            Long tarBillId = tarBill.getLong("id");
            for (BFRow link : BFTrackerServiceHelper.findDirtSourceBills(tarEntity, new Long[] {tarBillId})
                    .getOrDefault(tarBillId, new ArrayList<>())) {
                DynamicObject srcRow = srcRows.get(link.getSId().getEntryId());
                if (srcRow == null || link.getId().getEntryId() == null) {
                    continue;
                }
                DynamicObject srcBill = (DynamicObject) srcRow.getParent();
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("pur_checkrelation");
                relation.set("entitytype", entityType);
                relation.set("srcbillid", srcBill.getPkValue());
                relation.set("srcbillno", srcBill.getString("billno"));
                relation.set("srcentryid", srcRow.getPkValue());
                relation.set("tarentitytype", tarEntity);
                relation.set("tarbillid", tarBillId);
                relation.set("tarbillno", tarBill.getString("billno"));
                relation.set("tarentryid", link.getId().getEntryId());
                relations.add(relation);
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
