/*
 * Reads the current user's permission on every object of the entity that has a permission class in
 * the model. The result arrives grouped by permission, and it is turned into a flat map keyed by
 * object id. That map is stored as JSON in the page cache, so later lookups on the same page need
 * no query.
 */
package kd.epm.far.business.common.perm.permclass;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Keeps the current user's permissions on the objects of an entity in a model in the page cache,
 * so that a page reads them once: under "permclass_" and the entity, the JSON map of object id to
 * permission ("1" none, "2" read only) of the objects that have a permission class.
 */
public class PermClassCache {

    public static final String KEY_PREFIX = "permclass_";

    public static void cachePermission(IPageCache pageCache, String entityNumber, String modelId) {
        ArrayListMultimap<String, Long> perms = PermClassEntityHelper.getFIDMPermissionMap(entityNumber,
                LongUtil.toLong(modelId), RequestContext.get().getCurrUserId());
        // Sized by the number of id entries, since each one becomes one key.
        Map<String, String> byId = new HashMap<>(perms.size());
        for (Map.Entry<String, Long> entry : perms.entries()) {
            // Inverts the multimap so each id, as a string, maps to its permission; an id listed
            // under two permissions keeps whichever entry is iterated last.
            byId.put(String.valueOf(entry.getValue()), entry.getKey());
        }
        // Each entity has its own key, so caching a second entity on the same page keeps the
        // first, while caching the same entity again replaces it.
        pageCache.put(KEY_PREFIX + entityNumber, JSON.toJSONString(byId));
    }
}
