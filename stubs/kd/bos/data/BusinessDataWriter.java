package kd.bos.data;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** Host stand-in: writes to the store directly; delete returns how many rows went. */
public class BusinessDataWriter {
    public static int delete(String entity, QFilter[] filters) {
        return DeleteServiceHelper.delete(entity, filters);
    }
}
