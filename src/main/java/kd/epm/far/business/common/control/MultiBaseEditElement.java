/*
 * Describes a field holding several base-data rows. createProperty gives a property of type
 * "mulbasedata" over the entity, and getControl gives a MulBasedataEdit keyed by the sign; Page
 * and DynamicEntry call both just as for any Element. Fuzzy search starts on, and the button icon
 * stays null until it is set.
 */
package kd.epm.far.business.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;

/**
 * A field of several base-data rows a dynamic page adds: its caption, its sign and the entity its
 * picker lists.
 */
public class MultiBaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String entity;

    public MultiBaseEditElement(String name, String sign, String entity) {
        super(sign);
        this.name = name;
        this.entity = entity;
    }

    /** The field's width on the page (e.g. "190px"). */
    private String width;

    public void setWidth(LocaleString width) {
        // A null width clears it; otherwise the text for the current locale is kept.
        this.width = width == null ? null : width.getLocaleValue();
    }

    /** Whether the picker searches as the user types, and the icon of its button. */
    private boolean fuzzySearch = true;

    private String btnFontClass;

    public void setFuzzySearch(boolean fuzzySearch) {
        this.fuzzySearch = fuzzySearch;
    }

    public void setBtnFontClass(String btnFontClass) {
        this.btnFontClass = btnFontClass;
    }

    @Override
    public DynamicProperty createProperty() {
        // The second argument names the field type "mulbasedata", where BaseEditElement passes
        // null.
        return new DynamicProperty(getSign(), "mulbasedata", entity);
    }

    @Override
    public Control getControl(IFormView view) {
        Control control = new MulBasedataEdit();
        control.setKey(getSign());
        control.setView(view);
        return control;
    }
}
