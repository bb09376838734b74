package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Host stand-in: deletes rows of an entity from the store. */
public class DeleteServiceHelper {

    /** Deletes the rows of these primary keys; returns how many there were. */
    public static int delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    /** Deletes the rows the filters match; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (kd.bos.dataentity.entity.DynamicObject row : Store.query(entity, filters)) {
            count += Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
