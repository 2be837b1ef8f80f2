// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM, only the conversion of query rows into objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final DynamicObjectType PLAIN_TYPE = new DynamicObjectType("plainrow");

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per row of the DataSet, its values by field name or alias. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection(PLAIN_TYPE, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = new DynamicObject(PLAIN_TYPE);
            row.getValues().forEach(obj::set);
            rows.add(obj);
        }
        return rows;
    }
}
