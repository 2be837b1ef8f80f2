// Stand-in for the Kingdee Cosmic platform (kd.bos): the designed metadata of an entity. Its fields with a default
// value are records of "bos_entityfield" in the store (entity, key, defvalue, sysfield), the way a designer sets them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.orm.query.QFilter;

public class MetadataServiceHelper {
    public static final String FIELD_ENTITY = "bos_entityfield";

    public static DynamicObjectType getDataEntityType(String entityName) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query(FIELD_ENTITY, "key,defvalue,sysfield",
                new QFilter("entity", "=", entityName).toArray())) {
            fields.add(new Field(f.getString("key"), f.get("defvalue"), f.getBoolean("sysfield")));
        }
        return new DynamicObjectType(entityName) {
            @Override
            public synchronized DataEntityPropertyCollection getProperties() {
                return new DataEntityPropertyCollection(fields);
            }
        };
    }

    private static class Field implements IDataEntityProperty, IFieldHandle {
        private final String name;
        private final Object defValue;
        private final boolean sysField;

        Field(String name, Object defValue, boolean sysField) {
            this.name = name;
            this.defValue = defValue;
            this.sysField = sysField;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue(Object dataEntity) {
            return ((DynamicObject) dataEntity).get(name);
        }

        @Override
        public boolean isSysField() {
            return sysField;
        }

        @Override
        public Object getDefValue() {
            return defValue;
        }
    }
}
