package kd.bos.logging;

/** Host stand-in: the platform's logger. */
public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);
}
