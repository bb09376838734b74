package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in: a cache that lives for one request; the host clears it before each user action. */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
