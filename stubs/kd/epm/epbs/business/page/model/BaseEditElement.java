package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/** EPM base module replacement: a base-data field added at run time; its picker lists the rows of an entity. */
public class BaseEditElement extends Element {
    private static final long serialVersionUID = 1L;
    private final String refEntity;

    public BaseEditElement(String sign, String refEntity) {
        super(sign);
        this.refEntity = refEntity;
    }

    @Override
    public DynamicProperty createProperty() {
        return new DynamicProperty(getSign(), null, refEntity);
    }

    @Override
    public Control createControl() {
        return new BasedataEdit();
    }
}
