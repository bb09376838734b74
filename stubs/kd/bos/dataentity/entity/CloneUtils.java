package kd.bos.dataentity.entity;

import java.util.Map;

/** Host stand-in: copies a data entity with its entry rows; clearing the keys makes a new row to save. */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored here and every value is copied; the platform copies only stored
     * properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(r -> copyRows.add((DynamicObject) clone(r)));
                v = copyRows;
            }
            copy.values().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
