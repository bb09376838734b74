package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: an operation ran on its data entities and its transaction ended. */
public class AfterOperationArgs {
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
