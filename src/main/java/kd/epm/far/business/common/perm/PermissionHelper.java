/*
 * Turns the permission-class maps from PermClassEntityHelper into id lists and filters. Key "2" of
 * the map gives read-only ids, and key "1" gives ids without permission, which the filter methods
 * exclude with "not in". The app-scoped methods use getDiscPermissionMap;
 * getReadAndWritePermFilter uses getFIDMPermissionMap, which takes no app.
 */
package kd.epm.far.business.common.perm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;

/**
 * The current user's permission on the objects of a model (categories and the like), from their
 * permission classes in the app (see PermClassEntityHelper).
 */
public class PermissionHelper {

    /**
     * The ids of the entity's objects in the model that the user (id as text) may only read in the app.
     */
    public static List<Long> getOnlyReadIds(String entityNumber, long modelId, String userId, String appNum) {
        // userId is parsed with Long.parseLong, so text that is not a number throws
        // NumberFormatException.
        return PermClassEntityHelper.getDiscPermissionMap(entityNumber, modelId, Long.parseLong(userId), appNum).get("2");
    }

    /**
     * A filter on the entity's objects in the model that the current user may read or write in the
     * app: it leaves out those the user has no permission on.
     */
    public static QFilter getReadAndWritePermFilterWithAppNum(Long modelId, String entityNumber, String appNum) {
        // The user comes from the current request, not a parameter, and only the "1" list, the ids
        // without permission, is used.
        List<Long> noPermIds = PermClassEntityHelper.getDiscPermissionMap(entityNumber, modelId,
                RequestContext.get().getCurrUserId(), appNum).get("1");
        // Objects without permission are excluded; every other id, read-only included, passes the
        // filter.
        return new QFilter("id", "not in", noPermIds);
    }

    /**
     * A filter on the entity's objects in the model that the current user may read or write, by
     * their permission classes in any app: it leaves out those the user has no permission on.
     */
    public static QFilter getReadAndWritePermFilter(Long modelId, String entityNumber) {
        // Same exclusion, but from getFIDMPermissionMap, which takes no app number.
        List<Long> noPermIds = PermClassEntityHelper.getFIDMPermissionMap(entityNumber, modelId,
                RequestContext.get().getCurrUserId()).get("1");
        return new QFilter("id", "not in", noPermIds);
    }
}
