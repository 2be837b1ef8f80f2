// Replacement for the supply-chain common library (kd.scm.common): the data channel that joins the cosmic ERP.
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public class MultiDataChannelHelper {

    public static String getCosmicJointDataChannelId() {
        DynamicObject channel = QueryServiceHelper.queryOne(SystemJointChannelHelper.CHANNEL_ENTITY, "id",
                new QFilter("jointsystemtype", "=", "cosmic").and("enable", "=", Boolean.TRUE).toArray());
        return channel == null ? "" : channel.getString("id");
    }
}
