package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Host stand-in: (de)serialization of objects as JSON. */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
