package kd.bos.entity.plugin.args;

import java.util.EventObject;

/** Host stand-in: an operation starts its transaction on the data entities (the source, an array). */
public class BeginOperationTransactionArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeginOperationTransactionArgs(Object[] dataEntities) {
        super(dataEntities);
    }
}
