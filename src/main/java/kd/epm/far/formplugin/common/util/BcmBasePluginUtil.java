package kd.epm.far.formplugin.common.util;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission helpers of the base plug-ins.
 */
public class BcmBasePluginUtil {

    /**
     * 1 when the user holds the permission item on the entity in the app, else 0.
     */
    public static int checkPermission(Long userId, Long modelId, String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
    }
}
