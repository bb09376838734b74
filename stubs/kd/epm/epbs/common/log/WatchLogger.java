package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/** EPM base module replacement: a logger of a class (the platform's logger). */
public class WatchLogger {
    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }
}
