package kd.epm.epbs.business.page.model;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

/** EPM base module replacement: a control that a page adds at run time, by its sign (key). */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String sign;

    protected Element(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    /** The field the element adds to the form's entity type. */
    public abstract DynamicProperty createProperty();

    /** The element's editor on the form. */
    public abstract Control createControl();
}
