package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** EPM base module replacement: a whole-number field (or entry column) added at run time. */
public class IntegerEditElement extends TextEditElement {
    private static final long serialVersionUID = 1L;

    public IntegerEditElement(String sign) {
        super(sign);
    }

    @Override
    public DynamicProperty createProperty() {
        DynamicProperty property = new DynamicProperty(getSign(), "integer", null);
        property.setDisplayName(getName());
        return property;
    }
}
