package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Host stand-in: checks on collections. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
