package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

/** EPM base module replacement: loggers of classes (watching the time of calls is left out). */
public class EpbsLogFactory {
    public static WatchLogger getWatchLogInstance(Boolean watch, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }
}
