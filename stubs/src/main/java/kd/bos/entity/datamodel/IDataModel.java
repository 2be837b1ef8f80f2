// Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a form, a plain model over its head data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    default Object getValue(String key) {
        return getDataEntity().get(key);
    }
}
