package kd.bos.servicehelper;

import kd.bos.host.Store;

/** Host stand-in: new ids, from the store's one counter. */
public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
