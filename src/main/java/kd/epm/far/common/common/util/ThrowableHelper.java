/*
 * Turns an exception and its chain of causes into log text: one header line per throwable,
 * followed by at most maxLines of its stack frames.
 */
package kd.epm.far.common.common.util;

/**
 * Short texts of exceptions for logs.
 */
public class ThrowableHelper {

    /**
     * The exception and its causes, each with at most maxLines frames of its stack.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        StringBuilder sb = new StringBuilder();
        // The walk follows getCause and stops when it reaches null or a throwable that is its own
        // cause. For example, with maxLines 2, a three-level chain gives three headers, each
        // followed by up to two "at" lines.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            sb.append(t).append('\n');
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < Math.min(maxLines, trace.length); i++) {
                sb.append("\tat ").append(trace[i]).append('\n');
            }
        }
        return sb.toString();
    }
}
