/*
 * Conversions of loosely typed values (numbers, numeric text, booleans) that tolerate null, plus
 * small list and text helpers. convertValueToLong is the base: convertToLong, convertValueToInt
 * and convertValueToLongList build on it and differ only in what a missing or bad value becomes.
 */
package kd.epm.far.business.fidm.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions and checks of values.
 */
public class TypeUtils {

    /**
     * Whether the list holds the text, case ignored.
     */
    public static boolean containsIgnore(List<String> texts, String text) {
        // Each element is compared with equalsIgnoreCase, so a null text gives false.
        return texts.stream().anyMatch(t -> t.equalsIgnoreCase(text));
    }

    /**
     * A value as a Long: a number, or numeric text; null, empty or other text gives null.
     */
    public static Long convertValueToLong(Object value) {
        if (value instanceof Number) {
            // A decimal number is truncated, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        try {
            // Text is trimmed, so " 42 " gives 42. "4.2" and "abc" give null through the caught
            // exception.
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
        // Only the exact texts 1 and 0 count as numbers; "yes" or "2" fall to the default.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }

    /** A value as a Long; null, empty or other text gives 0. */
    public static Long convertToLong(Object value) {
        Long result = convertValueToLong(value);
        // Missing or bad input gives 0, not null.
        return result == null ? 0L : result;
    }

    /** A text as an int; empty or other text gives 0. */
    public static int convertValueToInt(String value) {
        Long result = convertValueToLong(value);
        return result == null ? 0 : result.intValue();
    }

    /** Values as Longs (those that are not numbers left out). */
    public static List<Long> convertValueToLongList(Object[] values) {
        List<Long> list = new ArrayList<>(values.length);
        for (Object value : values) {
            Long id = convertValueToLong(value);
            // {1, "2", "x", null} gives [1, 2].
            if (id != null) {
                list.add(id);
            }
        }
        return list;
    }

    /** Texts joined by the separator. */
    public static String toLongString(List<String> values, String separator) {
        // A null list gives empty text; ["a", "b"] with ", " gives "a, b".
        return values == null ? "" : String.join(separator, values);
    }

    /** Whether a text holds another, case ignored; false for a null one. */
    public static boolean containsIgnore(String text, String part) {
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }

    /** The item at an index of a list; null when the index is outside it. */
    public static <T> T listIndexOf(List<T> list, int index) {
        // A null list or a negative index gives null instead of throwing.
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    /** A value as text; null for null. */
    public static String convertToString(Object value) {
        return value == null ? null : value.toString();
    }

    /** A value as a number: a BigDecimal as it is, other values by their text; null for null or blank. */
    public static BigDecimal convertToDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Text is trimmed before parsing. Text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }

    /**
     * A text for a log: its letters and digits as they are, other characters as their code
     * ("\\uXXXX"), so a log keeps only plain characters.
     */
    public static String toPinYinString(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            result.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return result.toString();
    }
}
