// Stand-in for the Kingdee Cosmic platform (kd.bos): the registration of plug-ins, which the platform keeps in
// metadata. Read from every classpath resource named plugins.properties: "<entity>.<operation>=<class>[,<class>]"
// for operation plug-ins, "<source entity>-><target entity>=<class>" for convert plug-ins.
package kd.bos.entity.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PlugInRegistry {
    private static Map<String, List<String>> registry;

    private PlugInRegistry() {
    }

    private static synchronized Map<String, List<String>> registry() {
        if (registry == null) {
            Map<String, List<String>> map = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = PlugInRegistry.class.getClassLoader().getResources("plugins.properties");
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : p.stringPropertyNames()) {
                        List<String> classes = map.computeIfAbsent(key.trim(), k -> new ArrayList<>());
                        for (String c : p.getProperty(key).split(",")) {
                            if (!c.trim().isEmpty()) {
                                classes.add(c.trim());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            registry = map;
        }
        return registry;
    }

    /** New instances of the plug-ins registered under the key, in their order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String key) {
        List<T> plugins = new ArrayList<>();
        for (String className : registry().getOrDefault(key, new ArrayList<>())) {
            try {
                plugins.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return plugins;
    }
}
