/*
 * Thin fastjson wrappers that the disclosure forms share for parsing, writing and reading JSON.
 * getValue reads a key typed after its default, so the caller's default both fills absent keys and
 * fixes the result type. convertLongToStringFromJson rewrites long numbers in place, recursing
 * into nested objects, and copyList makes a deep copy by writing the list to JSON and parsing it
 * back.
 */
package kd.epm.far.business.fidm.base;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON helpers of the disclosure forms.
 */
public class DisclosureJsonHelper {

    /**
     * The object of a class that a JSON text describes.
     */
    public static <T> T convert(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    /** The JSON object a text describes (null for empty text). */
    public static JSONObject convert(String text) {
        return text == null || text.isEmpty() ? null : JSON.parseObject(text);
    }

    public static <T> T convert(JSONObject json, Class<T> clazz) {
        return json == null ? null : json.toJavaObject(clazz);
    }

    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }

    /** A value of the object, of the default's type; the default when absent (text when the default is null). */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(JSONObject json, String key, T defaultValue) {
        if (json == null || json.get(key) == null) {
            return defaultValue;
        }
        // A default of 5 reads the value through getObject(key, Integer.class). A null default
        // leaves no class to read by, so the value comes back as text.
        return defaultValue == null ? (T) json.getString(key) : (T) json.getObject(key, defaultValue.getClass());
    }

    /** A value of an object the object holds. */
    public static <T> T getValue(JSONObject json, String key, String subKey, T defaultValue) {
        // A missing or null outer object becomes null, which the three-argument getValue turns
        // into the default.
        return getValue(json == null ? null : json.getJSONObject(key), subKey, defaultValue);
    }

    /** The object with its long numbers as text (the browser cannot hold them exactly). */
    public static JSONObject convertLongToStringFromJson(JSONObject json) {
        // Changes the given object, which is also the one returned. Only direct Long values and
        // nested objects are visited; longs inside arrays stay as they are.
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (entry.getValue() instanceof Long) {
                entry.setValue(entry.getValue().toString());
            } else if (entry.getValue() instanceof JSONObject) {
                convertLongToStringFromJson((JSONObject) entry.getValue());
            }
        }
        return json;
    }

    /** A deep copy of the list. */
    public static <T> List<T> copyList(List<T> list, Class<T> clazz) {
        // Only the properties that fastjson writes and reads survive the round trip into the new
        // list.
        return JSON.parseArray(JSON.toJSONString(list), clazz);
    }
}
