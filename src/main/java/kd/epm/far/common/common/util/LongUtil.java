package kd.epm.far.common.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Long conversions of ids.
 */
public class LongUtil {

    /**
     * An id of any form as a long: a number, numeric text or a data entity (its id); null or empty
     * text gives 0.
     */
    public static Long toLong(Object value) {
        return DynamicObject.toLong(value);
    }

    /** Whether an id is set: not null and not 0. */
    public static boolean isvalidLong(Long value) {
        return value != null && value != 0L;
    }
}
