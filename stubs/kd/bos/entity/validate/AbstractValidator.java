package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: a check an operation runs on its data entities before it stores them; an error refuses the operation. */
public abstract class AbstractValidator {
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
