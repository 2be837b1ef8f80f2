// Stand-in for the Kingdee Cosmic platform (kd.bos): loads a type by its class name, once, and keeps it.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        Class<?> type = TYPES.get(className);
        if (type == null) {
            type = Class.forName(className);
            TYPES.put(className, type);
        }
        return type;
    }
}
