/*
 * Enforces the rule that the preset administrator role of an application may not be disabled, by
 * raising a business exception that the calling form shows to the user.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Rules of the app roles.
 */
public class RolePermUtils {

    /**
     * Refuses to disable the app's preset administrator role.
     */
    public static void throwAdQryProhibitDisable(ApplicationTypeEnum app) {
        // Throws on every call whatever app is given, so callers invoke it only after deciding the
        // role is the preset administrator.
        throw new KDBizException(ResManager.loadKDString("预置的管理员角色不允许禁用。", "RolePermUtils_0", "epm-far-formplugin"));
    }
}
