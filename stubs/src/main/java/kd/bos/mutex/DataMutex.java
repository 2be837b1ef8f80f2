// Stand-in for the Kingdee Cosmic platform (kd.bos): network locks on data, held in this process; a lock held
// (entity, group, data id) cannot be taken again until released.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes each lock; answers per data id whether it was taken. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> lockInfos) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> info : lockInfos) {
            result.put(String.valueOf(info.get("dataObjId")), LOCKS.putIfAbsent(key(info), info) == null);
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> lockInfos) {
        lockInfos.forEach(info -> LOCKS.remove(key(info)));
    }

    private static String key(Map<String, Object> info) {
        return info.get("entityKey") + "/" + info.get("groupId") + "/" + info.get("dataObjId");
    }
}
