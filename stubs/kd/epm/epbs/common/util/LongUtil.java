package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** EPM base module replacement: ids of any form (number, numeric text, data entity) as longs. */
public class LongUtil {
    public static Long toLong(Object value) {
        return DynamicObject.toLong(value);
    }

    /** Whether an id is set: not null and not 0. */
    public static boolean isvalidLong(Object value) {
        try {
            return value != null && toLong(value) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
