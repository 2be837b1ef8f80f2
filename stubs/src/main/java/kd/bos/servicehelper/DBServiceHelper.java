// Stand-in for the Kingdee Cosmic platform (kd.bos): new Long ids, from the store's one sequence.
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
