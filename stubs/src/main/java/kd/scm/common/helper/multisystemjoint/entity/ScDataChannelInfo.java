// Replacement for the supply-chain common library (kd.scm.common): the joint channel a call goes through, read from
// its "pbd_datachannel" record (id, jointsystemtype, isclinknumber, iscdatasourcenumber); the default channel when
// no id is given.
package kd.scm.common.helper.multisystemjoint.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public class ScDataChannelInfo {
    private String channelId = "";
    private String iscLinkNumber;
    private String iscDataSourceNumber;

    public static ScDataChannelInfo of(Object channelId) {
        ScDataChannelInfo info = new ScDataChannelInfo();
        DynamicObject channel = SystemJointChannelHelper.getJointChannel(channelId);
        if (channel != null) {
            info.channelId = channel.getString("id");
            info.iscLinkNumber = channel.getString("isclinknumber");
            info.iscDataSourceNumber = channel.getString("iscdatasourcenumber");
        }
        return info;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public String getIscDataSourceNumber() {
        return iscDataSourceNumber;
    }
}
