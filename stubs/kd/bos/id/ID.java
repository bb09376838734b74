package kd.bos.id;

import kd.bos.host.Store;

/** Host stand-in: new ids, from the store's one counter. */
public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
