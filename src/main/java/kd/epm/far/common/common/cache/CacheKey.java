package kd.epm.far.common.common.cache;

/**
 * Keys of the far caches.
 */
public class CacheKey {

    /** Prefix of the request (thread) cache keys of the far plug-ins. */
    public static final String PrefixString = "far_";

    /** Prefix of the global (app) cache keys of the far plug-ins. */
    public static final String BasePrefixString = "far_base";

    /** The disclosure model the user works on, remembered in the request cache. */
    public static final String USERMEMORY_KEY = "usermemory_modelid";
}
