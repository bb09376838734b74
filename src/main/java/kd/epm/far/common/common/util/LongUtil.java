/*
 * Converts ids, in whatever form they arrive, to Long through the platform's DynamicObject.toLong,
 * and tests whether an id is set.
 */
package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.List;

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

    /** Whether an id is set: not null and not 0, as isValidLong. */
    public static boolean isvalidLong(Object value) {
        // Alias of isValidLong.
        return isValidLong(value);
    }

    /** Whether a value is an id of any form (as toLong reads it) that is set: not 0; false for other text. */
    public static boolean isValidLong(Object value) {
        try {
            // Null is rejected before any conversion, and an id of 0 gives false. A
            // NumberFormatException from the conversion also gives false.
            return value != null && toLong(value) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The ids of a list of texts, as toLong reads them. */
    public static List<Long> toLongList(List<String> values) {
        // Sized to the input and filled in order, one id per text. A null list throws
        // NullPointerException.
        List<Long> ids = new ArrayList<>(values.size());
        for (String value : values) {
            ids.add(toLong(value));
        }
        return ids;
    }
}
