/*
 * Creates WatchLoggers over the platform's logger for a class. The one-argument form leaves timing
 * off.
 */
package kd.epm.far.common.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates the far plug-ins' loggers.
 */
public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), watch);
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(false, clazz);
    }
}
