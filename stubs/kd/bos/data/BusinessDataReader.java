package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

/** Host stand-in: reads a stored data entity by its key. */
public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return Store.loadSingle(type.getName(), pk);
    }
}
