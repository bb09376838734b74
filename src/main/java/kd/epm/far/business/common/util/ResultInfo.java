/*
 * An immutable check result: it is built only through success() or fail(message) and read through
 * its getters.
 */
package kd.epm.far.business.common.util;

/**
 * The outcome of a check or an action: success, or a failure with the message to show.
 */
public class ResultInfo {

    private final boolean success;
    /**
     * Null for a success; a failure keeps its message exactly as given, null included.
     */
    private final String message;

    private ResultInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ResultInfo success() {
        return new ResultInfo(true, null);
    }

    public static ResultInfo fail(String message) {
        return new ResultInfo(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
