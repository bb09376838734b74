package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Host stand-in: deletes rows of an entity from the store. */
public class DeleteServiceHelper {

    /** Deletes the rows the filters match; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (kd.bos.dataentity.entity.DynamicObject row : Store.query(entity, filters)) {
            count += Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
