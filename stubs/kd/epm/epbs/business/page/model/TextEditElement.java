package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/** EPM base module replacement: a text field (or entry column) added at run time: caption, width and alignment. */
public class TextEditElement extends Element {
    private static final long serialVersionUID = 1L;
    private String name;
    private String width;
    private String textAlign;

    public TextEditElement(String sign) {
        super(sign);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width == null ? null : width.getLocaleValue();
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public DynamicProperty createProperty() {
        DynamicProperty property = new DynamicProperty(getSign(), null, null);
        property.setDisplayName(name);
        return property;
    }

    @Override
    public Control createControl() {
        return new FieldEdit();
    }
}
