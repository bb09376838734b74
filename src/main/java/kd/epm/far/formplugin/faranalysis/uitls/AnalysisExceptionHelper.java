/*
 * Joins a title and an exception message into one error text; with title "Load", message "timeout
 * reached" and maxLength 7 the result is "Load: timeout...", and a blank or absent message gives
 * just "Load".
 */
package kd.epm.far.formplugin.faranalysis.uitls;

/**
 * Texts of the errors an analysis board shows to the user.
 */
public class AnalysisExceptionHelper {

    /**
     * The title followed by the exception's message cut to maxLength characters ("..." marks a
     * cut); the title alone when the exception has no message.
     */
    public static String buildExceptionMsg(String title, Throwable ex, int maxLength) {
        String message = ex == null ? null : ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return title;
        }
        if (message.length() > maxLength) {
            message = message.substring(0, maxLength) + "...";
        }
        return title + ": " + message;
    }
}
