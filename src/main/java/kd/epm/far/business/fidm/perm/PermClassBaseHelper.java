package kd.epm.far.business.fidm.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;

/**
 * The signed-in user's permission on disclosure objects through their permission classes:
 * "1" none, "2" read only, "3" read and write (an object without a class is open).
 */
public class PermClassBaseHelper {

    public static final String NO_PERM = "1";

    public static final String READ_PERM = "2";

    public static final String WRITE_PERM = "3";

    public static boolean isNoPerm(String perm) {
        return NO_PERM.equals(perm);
    }

    public static boolean isReadPerm(String perm) {
        return READ_PERM.equals(perm);
    }

    /** The ids of the entity's objects in the model that the user may not see. */
    public static List<Long> getNoPermIds(Long dmModelId, String appId, String entityNumber) {
        return new ArrayList<>(getPermissionMap(entityNumber, dmModelId).get(NO_PERM));
    }

    /** The user's permission on each of the objects. */
    public static Map<Long, String> getPermMap(String entityNumber, Long dmModelId, List<Long> ids) {
        ArrayListMultimap<String, Long> permMap = getPermissionMap(entityNumber, dmModelId);
        Map<Long, String> result = new LinkedHashMap<>(ids.size());
        for (Long id : ids) {
            String perm = WRITE_PERM;
            if (permMap.get(NO_PERM).contains(id)) {
                perm = NO_PERM;
            } else if (permMap.get(READ_PERM).contains(id)) {
                perm = READ_PERM;
            }
            result.put(id, perm);
        }
        return result;
    }

    private static ArrayListMultimap<String, Long> getPermissionMap(String entityNumber, Long dmModelId) {
        return PermClassEntityHelper.getFIDMPermissionMap(entityNumber, dmModelId, RequestContext.get().getCurrUserId());
    }
}
