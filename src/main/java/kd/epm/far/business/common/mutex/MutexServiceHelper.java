/*
 * Simple edit locks kept in a shared app cache. Each lock is a small map of user, data id, entity
 * and group, stored under a key built from entity, group and data id. request takes a free lock or
 * confirms the current user's own, release removes it only for its holder, and getLockInfo reports
 * the holder. Callers should pair each successful request with a release for the same three
 * values.
 */
package kd.epm.far.business.common.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;
import kd.bos.context.RequestContext;

/**
 * Edit locks on data: one user at a time holds the lock of a data id of an entity in a group (an
 * action such as "ANALYSIS_DESIGN"), until released. The locks are held in the app cache.
 */
public class MutexServiceHelper {

    /**
     * All locks live in the "far_mutex" app cache, so any code reading that cache sees the same
     * lock entries.
     */
    private static final IAppCache LOCKS = CacheFactory.getCommonCacheFactory().getAppCache("far_mutex");

    /**
     * Takes the lock for the current user; true when it is now the user's (also when it already
     * was), false when another user holds it.
     */
    public static synchronized boolean request(Object dataId, String entityNumber, String groupId) {
        // The lock owner is the current request's user id as text, and release compares it the
        // same way.
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", userId);
        info.put("dataid", String.valueOf(dataId));
        info.put("entitynumber", entityNumber);
        info.put("groupid", groupId);
        Map<String, String> holder = getLockInfo(dataId, entityNumber, groupId);
        // An existing holder is never overwritten, not even by the same user; only a free lock is
        // written.
        if (holder == null) {
            LOCKS.put(key(dataId, entityNumber, groupId), info);
        }
        // True when the lock was free and is now taken, or when the current user already held it;
        // false when another user holds it.
        return holder == null || userId.equals(holder.get("userid"));
    }

    /** Releases the lock when the current user holds it. */
    public static void release(Object dataId, String entityNumber, String groupId) {
        String key = key(dataId, entityNumber, groupId);
        Map<String, String> holder = LOCKS.get(key, Map.class);
        // Another user's lock is left untouched, and releasing a free lock does nothing.
        if (holder != null && String.valueOf(RequestContext.get().getCurrUserId()).equals(holder.get("userid"))) {
            LOCKS.remove(key);
        }
    }

    /** Who holds the lock ("userid", "dataid", "entitynumber", "groupid"); null when it is free. */
    public static Map<String, String> getLockInfo(Object dataId, String entityNumber, String groupId) {
        return LOCKS.get(key(dataId, entityNumber, groupId), Map.class);
    }

    private static String key(Object dataId, String entityNumber, String groupId) {
        // Example: entity "fidm_x", group "ANALYSIS_DESIGN", data 5 gives
        // "fidm_x|ANALYSIS_DESIGN|5". The same three values must be used to request, query and
        // release.
        return entityNumber + "|" + groupId + "|" + dataId;
    }
}
