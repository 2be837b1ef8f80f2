// Stand-in for the fi/ap app (应付): purInvoicePushApEntry makes one ap_finapbill in the store per source bill it is
// sent, a detailentry row per source row (its source ids and the field values given), an inventry row per invoice
// serial number, and answers the ids of the bills made.
package kd.fi.ap.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Groups the params by sourBillId into one new ap_finapbill each, adding a detailentry row per
 * param and a row made from every non-empty invParams map to each bill's inventry, then saves them
 * and answers their ids in first-seen order.
 */
public class ApAPIPushECService {

    public List<Object> purInvoicePushApEntry(String sourceEntity, String sourceEntry,
            List<Map<String, Object>> params, List<Map<String, Object>> invParams) {
        return purInvoicePushApEntry(sourceEntity, sourceEntry, params, invParams, null);
    }

    @SuppressWarnings("unchecked")
    public List<Object> purInvoicePushApEntry(String sourceEntity, String sourceEntry,
            List<Map<String, Object>> params, List<Map<String, Object>> invParams, String ruleId) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Object srcBillId = param.get("sourBillId");
            DynamicObject bill = bills.computeIfAbsent(srcBillId, k -> {
                DynamicObject b = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
                long id = DBServiceHelper.genGlobalLongId();
                b.set("id", id);
                b.set("billno", "AP-" + id);
                b.set("sourcebilltype", sourceEntity);
                b.set("sourcebillid", srcBillId);
                b.set("ruleid", ruleId);
                for (Map<String, Object> inv : invParams) {
                    if (!inv.isEmpty()) {
                        inv.forEach(b.getDynamicObjectCollection("inventry").addNew()::set);
                    }
                }
                return b;
            });
            DynamicObject row = bill.getDynamicObjectCollection("detailentry").addNew();
            row.set("e_sourcebillid", srcBillId);
            row.set("e_sourcebillentryid", param.get("sourBillEntryId"));
            Map<String, Object> values = (Map<String, Object>) param.get("tarFieldValueMap");
            if (values != null) {
                values.forEach(row::set);
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        List<Object> ids = new ArrayList<>();
        bills.values().forEach(b -> ids.add(b.getPkValue()));
        return ids;
    }
}
