// Replacement for the supply-chain common library (kd.scm.common): the address code a mall platform uses for an
// administrative division, read from the records of "pbd_ecaddress" in the store (platform, admindivision,
// longnumber: the platform's province.city.county[.town] codes). No record: "".
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AddressUtil {

    public static String getLongNumber(Long adminDivisionId, String platform) {
        DynamicObject address = QueryServiceHelper.queryOne("pbd_ecaddress", "longnumber",
                new QFilter("platform", "=", platform).and("admindivision", "=", adminDivisionId).toArray());
        return address == null ? "" : address.getString("longnumber");
    }
}
