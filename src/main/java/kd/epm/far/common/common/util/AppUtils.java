/*
 * Answers which app an app id names, building on ApplicationTypeEnum.
 */
package kd.epm.far.common.common.util;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * What the app a form runs in is.
 */
public class AppUtils {

    /** Whether the app is the disclosure (report) app; the EPM cloud's own app counts as it. */
    public static boolean isFidmReport(String appId) {
        // Case-insensitive: "fidm", "FIDM" and "epm" all give true, while null gives false.
        return ApplicationTypeEnum.getEnumByNumber(appId) == ApplicationTypeEnum.FIDM;
    }

    /** Whether the app is the EMR (management report) app. */
    public static boolean isEmrFrom(String appId) {
        // Also case-insensitive; null gives false.
        return ApplicationTypeEnum.EMR.getAppnum().equalsIgnoreCase(appId);
    }
}
