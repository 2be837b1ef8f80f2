// Stand-in for the Kingdee Cosmic platform (kd.bos): the dimension objects (e.g. orgs) a user has rights on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {
    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
