/*
 * Wraps a platform Log. Errors pass through unchanged, and when watch is on, info lines also get
 * the elapsed milliseconds.
 */
package kd.epm.far.common.common.log;

import kd.bos.logging.Log;

/**
 * Logger of the far plug-ins; with watch on, info lines carry the elapsed time since creation.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    /**
     * Taken when the logger is created, so the time shown counts from creation, not from the
     * previous line.
     */
    private final long start = System.currentTimeMillis();

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    public void info(String msg) {
        // For example, with watch on, a line logged 250 ms after creation reads "loaded (250ms)".
        // Error lines never carry the time.
        log.info(watch ? msg + " (" + (System.currentTimeMillis() - start) + "ms)" : msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable e) {
        log.error(msg, e);
    }

    public void error(Throwable e) {
        log.error(e);
    }
}
