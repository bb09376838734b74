package kd.bos.db.tx;

/** Host stand-in: starts transactions on the store. */
public class TX {

    /** A new transaction of its own, whatever transaction is running. */
    public static TXHandle requiresNew(String name) {
        // This stub ignores the name, which the platform uses to name the transaction.
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    /** A transaction in the running one; a roll back of either returns the store to its start. */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return required();
    }
}
