package kd.bos.dataentity.utils;

/** Host stand-in: the data entity layer's string helpers, the same as the platform's. */
public class StringUtils extends kd.bos.util.StringUtils {
    /** Whether a value is null or its text blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
