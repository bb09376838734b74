package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Host stand-in: (de)serialization of objects as JSON. */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        // each object written out in full, as the platform does (no "$ref" to one written before)
        return JSON.toJSONString(obj, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        if (value instanceof java.util.Map) {
            // the platform's ids lie beyond int: whole numbers of a map (ids) come back as Long
            ((java.util.Map<Object, Object>) value).replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return value;
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** An object from the Base64 text of its Java serialization. */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized object", e);
        }
    }

    /** The Base64 text of an object's Java serialization. */
    public static String serializeToBase64(Object obj) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not serializable: " + obj, e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
