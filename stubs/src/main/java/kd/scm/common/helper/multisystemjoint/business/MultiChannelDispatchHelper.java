// Replacement for the supply-chain common library (kd.scm.common): the joint channels of bills. A bill's rows name
// their channel in jointdatachannelid; a row without one goes through the default channel. A channel cache is a
// plain object holding the distinct channel ids ("jointdatachannelids").
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public class MultiChannelDispatchHelper {
    private static final DynamicObjectType CACHE_TYPE = new DynamicObjectType("jointchannelcache");

    public static boolean hasDefaultJointChannel(DynamicObject[] dynamicObjects, String systemJointTypeParam) {
        return hasDefaultJointChannel(getBillSingleJointChannelCache(dynamicObjects, "materialentry"),
                systemJointTypeParam);
    }

    @SuppressWarnings("unchecked")
    public static boolean hasDefaultJointChannel(DynamicObject jointChannelCache, String systemJointTypeParam) {
        for (String channelId : (Collection<String>) jointChannelCache.get("jointdatachannelids")) {
            if (SystemJointChannelHelper.hasSpecJointType(channelId, systemJointTypeParam)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static String getJointSystemType(DynamicObject[] dynamicObjects) {
        DynamicObject cache = getBillSingleJointChannelCache(dynamicObjects, "materialentry");
        for (String channelId : (Collection<String>) cache.get("jointdatachannelids")) {
            DynamicObject channel = SystemJointChannelHelper.getJointChannel(channelId);
            if (channel != null) {
                return channel.getString("jointsystemtype");
            }
        }
        return "";
    }

    public static DynamicObject getBillJointChannelCache(String billEntity, Object[] billIds, String queryStr) {
        String alias = DataStore.parseFields(queryStr)[0][1];
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(billEntity, queryStr,
                new QFilter("id", "in", billIds).toArray())) {
            ids.add(row.getString(alias));
        }
        return cache(ids);
    }

    public static DynamicObject getBillJointChannelCache(String billEntity, Set<Long> billIds, String queryStr) {
        return getBillJointChannelCache(billEntity, billIds.toArray(), queryStr);
    }

    public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] dynamicObjects, String entryKey) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject bill : dynamicObjects) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                ids.add(row.getString("jointdatachannelid"));
            }
        }
        return cache(ids);
    }

    private static DynamicObject cache(List<String> channelIds) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : channelIds) {
            ids.add(id == null || "0".equals(id) ? "" : id.trim());
        }
        DynamicObject cache = new DynamicObject(CACHE_TYPE);
        cache.set("jointdatachannelids", ids);
        return cache;
    }

    /** Whether the channels in use join more than one kind of system. */
    public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers) {
        Set<String> types = new LinkedHashSet<>();
        for (DynamicObject channel : QueryServiceHelper.query(SystemJointChannelHelper.CHANNEL_ENTITY,
                "jointsystemtype", new QFilter("enable", "=", Boolean.TRUE).toArray())) {
            types.add(channel.getString("jointsystemtype"));
        }
        return types.size() > 1;
    }
}
