/*
 * Holds a fixed map from each app to the id of its preset administrator role, filled once when the
 * class loads.
 */
package kd.epm.far.business.common.perm;

import java.util.EnumMap;
import java.util.Map;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Function permissions of the apps.
 */
public class FarFunPermissionHelper {

    /**
     * The id of the preset administrator role (perm_role) of each app.
     */
    public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID = new EnumMap<>(ApplicationTypeEnum.class);

    static {
        // An EnumMap, so lookups go by app constant; apps not put here map to null.
        APP2ADMINROLEID.put(ApplicationTypeEnum.FIDM, "fidm_admin");
        APP2ADMINROLEID.put(ApplicationTypeEnum.FAR, "far_admin");
    }
}
