package kd.bos.logging;

/**
 * Host stand-in: loggers that write warnings and errors to standard error, and info and debug only
 * when the system property "host.log" is set.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, Object msg, Throwable t) {
                if (("INFO".equals(level) || "DEBUG".equals(level)) && System.getProperty("host.log") == null) {
                    return;
                }
                System.err.println("[" + level + "] " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }

            public void info(String msg) { out("INFO", msg, null); }

            // The args are ignored here, so the placeholders in msg are printed unfilled; the
            // platform's logger fills them in.
            public void info(String msg, Object... args) { out("INFO", msg, null); }

            public void warn(String msg) { out("WARN", msg, null); }

            public void warn(String msg, Throwable t) { out("WARN", msg, t); }

            public void error(String msg) { out("ERROR", msg, null); }

            public void error(String msg, Throwable t) { out("ERROR", msg, t); }

            public void error(Throwable t) { out("ERROR", "", t); }

            public void debug(String msg) { out("DEBUG", msg, null); }
        };
    }
}
