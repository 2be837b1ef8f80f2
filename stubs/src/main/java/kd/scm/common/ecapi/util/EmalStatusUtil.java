// Replacement for the supply-chain common library (kd.scm.common): how the states of a mall platform map to the
// states used here, read from the records of "pbd_emalstatus" in the store (statustypenumber, emaltype = platform,
// emalstatusnumber = the platform's state, number = the state here, emalstatusname).
package kd.scm.common.ecapi.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.EmalStatus;

public class EmalStatusUtil {

    /** The platform's state -> the state here, for one type of state (e.g. "3" invoices). */
    public static Map<String, EmalStatus> getNumberAndEstatusNames(String statusType, String platform) {
        Map<String, EmalStatus> result = new HashMap<>();
        QFilter filter = new QFilter("statustypenumber", "=", statusType).and("emaltype", "=", platform);
        for (DynamicObject s : QueryServiceHelper.query("pbd_emalstatus", "number,emalstatusnumber,emalstatusname",
                filter.toArray())) {
            result.put(s.getString("emalstatusnumber"), new EmalStatus(s.getString("number"), s.getString("emalstatusname")));
        }
        return result;
    }
}
