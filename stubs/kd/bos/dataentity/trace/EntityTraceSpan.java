package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Host stand-in: a traced span of work; closing it logs how long it took. */
public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        LOG.debug(name + " took " + (System.currentTimeMillis() - start) + " ms");
    }
}
