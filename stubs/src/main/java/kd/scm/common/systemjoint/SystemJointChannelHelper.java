// Replacement for the supply-chain common library (kd.scm.common): the joint (collaboration) channels, records of
// "pbd_datachannel" in the store: number, jointsystemtype (self, eas, xkcloud, cosmic, ...), isdefault, enable.
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemJointChannelHelper {
    public static final String CHANNEL_ENTITY = "pbd_datachannel";

    public static DynamicObject getDefaultJointChannelData() {
        return BusinessDataServiceHelper.loadSingle(CHANNEL_ENTITY, "id,number,jointsystemtype",
                new QFilter("isdefault", "=", Boolean.TRUE).and("enable", "=", Boolean.TRUE).toArray());
    }

    public static String getDefaultJointChannelId() {
        DynamicObject channel = getDefaultJointChannelData();
        return channel == null ? "" : channel.getString("id");
    }

    /** The channel of the id, or the default channel when the id is blank. */
    public static DynamicObject getJointChannel(Object channelId) {
        if (channelId == null || String.valueOf(channelId).trim().isEmpty() || "0".equals(String.valueOf(channelId))) {
            return getDefaultJointChannelData();
        }
        return BusinessDataServiceHelper.loadSingle(String.valueOf(channelId), CHANNEL_ENTITY);
    }

    public static boolean hasSpecJointType(DynamicObject jointChannel, String jointSystemType) {
        return jointChannel != null && jointSystemType != null
                && jointSystemType.equals(jointChannel.getString("jointsystemtype"));
    }

    public static boolean hasSpecJointType(Object channelId, String jointSystemType) {
        return hasSpecJointType(getJointChannel(channelId), jointSystemType);
    }
}
