// Stand-in for the Kingdee Cosmic platform (kd.bos): code rules (running numbers): the next number of an entity,
// its upper-case key and the count of its bills in the store plus one, read without being taken.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class CodeRuleServiceHelper {

    /**
     * dataEntity and orgId are ignored in this stub, unlike the platform, which uses them to pick
     * and fill the code rule.
     */
    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int next = DataStore.load(entityNumber, null).size() + 1;
        return entityNumber.toUpperCase() + "-" + String.format("%06d", next);
    }
}
