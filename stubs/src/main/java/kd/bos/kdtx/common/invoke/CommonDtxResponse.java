// Stand-in for the Kingdee Cosmic platform (kd.bos): an answer of a distributed-transaction service, by name.
package kd.bos.kdtx.common.invoke;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonDtxResponse extends DtxResponse {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putAll(Map<String, Object> map) {
        values.putAll(map);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
