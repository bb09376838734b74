/*
 * Runs a unit of work inside a fresh platform transaction and rolls it back when the work throws.
 */
package kd.epm.far.business.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs work in the platform's transactions.
 */
public class PlatUtil {

    /**
     * Runs the work in a new transaction of its own: what it saved is kept when it ends normally,
     * and rolled back (then thrown on) when it fails.
     */
    public static void executeWithTXNew(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                work.accept(tx);
            } catch (RuntimeException e) {
                // The rollback is marked before the rethrow, so the work is undone when
                // try-with-resources closes the handle, and the caller still receives the
                // exception.
                tx.markRollback();
                throw e;
            }
        }
    }
}
