// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a bill or entry, known by name; its properties
// are the names that objects of the type have been given (no metadata files).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private static final Map<String, DynamicObjectType> ENTRY_TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The row type of an entry of a parent type, one per parent and entry name. */
    public static DynamicObjectType entryType(DynamicObjectType parent, String entryName) {
        String key = (parent == null ? "" : parent.getName()) + "." + entryName;
        return ENTRY_TYPES.computeIfAbsent(key, k -> new DynamicObjectType(entryName));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public synchronized void register(String propertyName, Object value) {
        DynamicProperty p = properties.computeIfAbsent(propertyName, DynamicProperty::new);
        if (value instanceof DynamicObjectCollection) {
            p.setCollection(true);
        }
    }

    public synchronized boolean isCollection(String propertyName) {
        DynamicProperty p = properties.get(propertyName);
        return p != null && p.isCollection();
    }

    public synchronized DynamicProperty getProperty(String propertyName) {
        return properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
