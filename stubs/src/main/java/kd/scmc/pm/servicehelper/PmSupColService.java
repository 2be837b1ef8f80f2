// Stand-in for the scmc/pm app (采购管理): supplier collaboration service; upRefundConfirmStatus sets the confirm
// status of its refund applications (pm_purrefundapplybill) in the store.
package kd.scmc.pm.servicehelper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmSupColService {

    /** params: "ids" (the refund applications), "status" (the confirm status to set). */
    public void upRefundConfirmStatus(Map<Object, Object> params) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purrefundapplybill", "cfmstatus",
                new QFilter("id", "in", (Collection<?>) params.get("ids")).toArray());
        for (DynamicObject bill : bills) {
            bill.set("cfmstatus", params.get("status"));
        }
        SaveServiceHelper.save(bills);
    }
}
