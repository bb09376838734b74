/*
 * Wraps the shared app cache named far, obtained once when the class loads.
 */
package kd.epm.far.business.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;

/**
 * The far app cache, shared by the users of the app.
 */
public class AppCacheServiceHelper {

    private static final IAppCache CACHE = CacheFactory.getCommonCacheFactory().getAppCache("far");

    /**
     * A later put with the same key replaces the earlier value.
     */
    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
