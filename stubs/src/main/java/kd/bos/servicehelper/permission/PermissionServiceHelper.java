// Stand-in for the Kingdee Cosmic platform (kd.bos): user rights, from records "perm_userperm" in the store
// (user: user id, dimtype: e.g. "bos_org", dimobj: the object's id, or allperm true for every object).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        boolean all = false;
        List<Long> objs = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", userId).and("dimtype", "=", dimType);
        for (DynamicObject perm : QueryServiceHelper.query("perm_userperm", "dimobj,allperm", filter.toArray())) {
            all |= perm.getBoolean("allperm");
            if (perm.getLong("dimobj") != 0L) {
                objs.add(perm.getLong("dimobj"));
            }
        }
        return new HasPermDimObjResult(all, objs);
    }
}
