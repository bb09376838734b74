package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: an operation is about to run on its data entities; a cancel stops it. */
public class BeforeOperationArgs {
    private final DynamicObject[] dataEntities;
    private boolean cancel;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
