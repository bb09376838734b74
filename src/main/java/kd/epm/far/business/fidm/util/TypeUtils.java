package kd.epm.far.business.fidm.util;

import java.util.List;

/**
 * Conversions and checks of values.
 */
public class TypeUtils {

    /**
     * Whether the list holds the text, case ignored.
     */
    public static boolean containsIgnore(List<String> texts, String text) {
        return texts.stream().anyMatch(t -> t.equalsIgnoreCase(text));
    }

    /**
     * A value as a Long: a number, or numeric text; null, empty or other text gives null.
     */
    public static Long convertValueToLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A value as a boolean: a Boolean, or the text "true"/"false" (case ignored), or "1"/"0";
     * anything else gives the default.
     */
    public static boolean convertValueToBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }
}
