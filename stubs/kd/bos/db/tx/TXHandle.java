package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Host stand-in: an open transaction on the store. Closing it keeps what was saved in it, unless
 * it was marked for roll back: then the store goes back to its rows at the start.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> start = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(start);
        }
    }
}
