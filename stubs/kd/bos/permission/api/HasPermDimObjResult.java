package kd.bos.permission.api;

import java.util.List;

/** Host stand-in: the dimension objects (models) a user may use, or all of them. */
public class HasPermDimObjResult {
    private final boolean all;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean all, List<Long> hasPermDimObjs) {
        this.all = all;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return all;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
