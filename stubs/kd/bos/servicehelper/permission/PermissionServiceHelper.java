package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;

/**
 * Host stand-in for the permission service. Answers come from the store: a user whose bos_user
 * row is marked isadmin (the console's default user 1 is) holds every permission; others hold
 * the rows of perm_userdimobj (user, entitynum, dimobjid) and perm_userfunc (user, app,
 * entitynum, permitem).
 */
public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.loadSingle("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String entityNum) {
        if (isAdminUser(userId)) {
            return new HasPermDimObjResult(true, java.util.Collections.emptyList());
        }
        List<Long> ids = Store.query("perm_userdimobj", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entitynum", "=", entityNum)}).stream().map(r -> r.getLong("dimobjid")).collect(Collectors.toList());
        return new HasPermDimObjResult(false, ids);
    }

    /** 1 when the user holds the permission item on the entity in the app, else 0. */
    public static int checkPermission(long userId, String appId, String entityNum, String permItemId) {
        if (isAdminUser(userId)) {
            return 1;
        }
        return Store.query("perm_userfunc", new QFilter[]{new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)}).isEmpty() ? 0 : 1;
    }

    /** Whether the user holds the permission item on the entity in the app. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId.longValue(), appId, entityNum, permItemId) == 1;
    }

    /** Whether the user may view the entity in the app: permission item "view". */
    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, "view") == 1;
    }
}
