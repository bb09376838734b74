/*
 * Reads a data-model field by key and converts it to String or Integer, returning null when the
 * value is absent or can't be converted.
 */
package kd.epm.far.common.common.util;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Field values of a data model in the types the plug-ins read them in.
 */
public class TypeConversionUtil {

    /** The field's value as text; null when it has none. */
    public static String getStringValue(String key, IDataModel model) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    /** The field's value as a whole number; null when it is empty or not a number. */
    public static Integer getIntValue(String key, IDataModel model) {
        Object value = model.getValue(key);
        // Number values are cut with intValue, so 3.9 becomes 3.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed before parsing. " 42 " gives 42, while "" or "   " gives null. "4.2"
            // throws, and the catch below turns that into null.
            return value == null || value.toString().trim().isEmpty() ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
