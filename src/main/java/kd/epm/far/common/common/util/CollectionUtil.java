/*
 * Null-tolerant emptiness test for collections, so callers need no separate null check.
 */
package kd.epm.far.common.common.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public class CollectionUtil {

    /** Whether a collection is null or has no element. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
