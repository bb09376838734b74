/*
 * Holds the EPM app id and compares other app ids against it.
 */
package kd.epm.far.business.common;

/**
 * App helpers.
 */
public class AppUtil {

    /** The app id of the EPM cloud's own app, whose forms are granted function rights directly. */
    public static final String EPM_APP_ID = "epm";

    /**
     * The comparison ignores case, and a null appId gives false.
     */
    public static boolean isEpmAppId(String appId) {
        return EPM_APP_ID.equalsIgnoreCase(appId);
    }
}
