/*
 * Describes a base-data field. createProperty gives the form a property of this sign typed by the
 * entity, and getControl gives a BasedataEdit keyed by the sign and tied to the view, so
 * Page.updatePage can add both. The sign passes through Element, which lowers its case.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * A base-data field a dynamic page adds: its caption, its sign and the entity its picker lists.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String entity;

    public BaseEditElement(String name, String sign, String entity) {
        super(sign);
        this.name = name;
        this.entity = entity;
    }

    /** The field's width on the page (e.g. "190px"). */
    private String width;

    public void setWidth(LocaleString width) {
        // A null width clears any width set before; otherwise only the text for the current locale
        // is kept.
        this.width = width == null ? null : width.getLocaleValue();
    }

    @Override
    public DynamicProperty createProperty() {
        return new DynamicProperty(getSign(), null, entity);
    }

    @Override
    public Control getControl(IFormView view) {
        Control control = new BasedataEdit();
        control.setKey(getSign());
        control.setView(view);
        return control;
    }
}
