/*
 * Wraps one app cache region, "far_global", in a single shared GlobalCache. Its getOrLoad reads a
 * key and, on a miss, runs the loader and stores the result for later callers.
 */
package kd.epm.far.common.common.cache;

import java.util.function.Supplier;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;

/**
 * The global cache of the far app, shared by all users and requests.
 */
public class GlobalCacheServiceHelper {

    /**
     * Created once when the class loads, and shared by every caller.
     */
    private static final GlobalCache COMMON = new GlobalCache(CacheFactory.getCommonCacheFactory().getAppCache("far_global"));

    public static GlobalCache getCommonCache() {
        return COMMON;
    }

    /**
     * A cache of values by key.
     */
    public static class GlobalCache {

        private final IAppCache cache;

        GlobalCache(IAppCache cache) {
            this.cache = cache;
        }

        /** The cached value of the key; when there is none, the loader's value, kept. */
        @SuppressWarnings("unchecked")
        public synchronized <T> T getOrLoad(String key, Supplier<T> loader) {
            Object value = cache.get(key, Object.class);
            // A loader that returns null is run again on every call, since a null value reads as a
            // miss.
            if (value == null) {
                value = loader.get();
                cache.put(key, value);
            }
            // Unchecked. If two callers store different types under one key, the cast fails at the
            // caller with ClassCastException.
            return (T) value;
        }
    }
}
