package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Host stand-in: saves data entities to the in-memory store. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] objs) {
        for (Object obj : objs) {
            Store.save((DynamicObject) obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
