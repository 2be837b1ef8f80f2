// Stand-in for the Kingdee Cosmic platform (kd.bos): the named parameters that the coordinator of a distributed
// transaction hands to a service.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, Object> getAll() {
        return params;
    }
}
