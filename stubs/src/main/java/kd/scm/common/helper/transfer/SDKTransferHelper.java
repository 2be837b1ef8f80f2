// Replacement for the supply-chain common library (kd.scm.common): field maps of SDK extension points. The
// implementations of an extension point are registered by its number like plug-ins (plugins.properties,
// "<number>=<class>"); without any, the default implementation answers. An extension point interface declares one
// method without arguments that returns the map (source field -> target field).
package kd.scm.common.helper.transfer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PlugInRegistry;

public class SDKTransferHelper {

    @SuppressWarnings("unchecked")
    public static Map<String, String> getSDKEntryMap(String number, Class<?> type, Class<?> defaultClass)
            throws ReflectiveOperationException {
        List<Object> impls = new ArrayList<>(PlugInRegistry.create(number));
        if (impls.isEmpty() && defaultClass != null) {
            impls.add(defaultClass.getDeclaredConstructor().newInstance());
        }
        Map<String, String> entryMap = new LinkedHashMap<>(16);
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 0 && Map.class.isAssignableFrom(m.getReturnType())) {
                for (Object impl : impls) {
                    if (type.isInstance(impl)) {
                        Map<String, String> map = (Map<String, String>) m.invoke(impl);
                        if (map != null) {
                            entryMap.putAll(map);
                        }
                    }
                }
            }
        }
        return entryMap;
    }

    /** The values of the mapped fields of the data, under their target names; unset fields are left out. */
    public static Map<String, String> executeTransfer(DynamicObject data, Map<String, String> sdkEntryMap) {
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, String> e : sdkEntryMap.entrySet()) {
            String value = data.getString(e.getKey());
            if (!value.isEmpty()) {
                result.put(e.getValue(), value);
            }
        }
        return result;
    }
}
