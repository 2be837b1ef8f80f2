// Stand-in for the Kingdee Cosmic platform (kd.bos): copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {

    /** A deep copy (entry rows copied, referenced objects shared); without the pk values when asked. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = dataEntity.copy();
        if (clearPrimaryKeyValue) {
            clearPk(copy);
        }
        return copy;
    }

    private static void clearPk(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object v : obj.getValues().values()) {
            if (v instanceof Iterable) {
                for (Object row : (Iterable<?>) v) {
                    clearPk((DynamicObject) row);
                }
            }
        }
    }
}
