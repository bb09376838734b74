package kd.bos.entity.plugin.args;

import java.util.EventObject;

/** Host stand-in: an operation stored its data entities (the source, an array), in its transaction. */
public class EndOperationTransactionArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public EndOperationTransactionArgs(Object[] dataEntities) {
        super(dataEntities);
    }
}
