/*
 * Base of the page elements: subclasses override createProperty and getControl to choose the field
 * type and editor, while the sign, must-input flag, layout and cached value stay here. Page and
 * DynamicEntry call createProperty to add the field to an entity type. setValue and getValue store
 * the value serialized under a key built from the sign, so two elements with the same sign share
 * one cached value.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * A control that a dynamic page adds to a form, by its sign (key, lower case as the platform's keys). Its value is kept in the page
 * cache, so it lives as long as the page.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sign;

    public Element(String sign) {
        // Signs are kept in lower case, so "Org" becomes "org"; a null sign stays null.
        this.sign = sign == null ? null : sign.toLowerCase(java.util.Locale.ENGLISH);
    }

    public String getSign() {
        return sign;
    }

    private boolean mustInput;

    /** Where the form lays the control out (set by ElementHelper) and its place there, from 1. */
    private String layout;
    private int index;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getLayout() {
        return layout;
    }

    public int getIndex() {
        return index;
    }

    public void setLayout(String layout, int index) {
        this.layout = layout;
        this.index = index;
    }

    /** The field this element adds to the form's data: a text field here. */
    public DynamicProperty createProperty() {
        return new DynamicProperty(sign, null, null);
    }

    /**
     * Builds the cache key from a fixed prefix and the sign, e.g. "element_org" for the sign
     * "org".
     */
    private String cacheKey() {
        return "element_" + sign;
    }

    public void setValue(IPageCache cache, Object value) {
        // A null value removes the entry rather than storing it, so getValue gives null again
        // afterwards.
        if (value == null) {
            cache.remove(cacheKey());
        } else {
            cache.put(cacheKey(), ObjectSerialUtil.toByteSerialized(value));
        }
    }

    public Object getValue(IPageCache cache) {
        String value = cache.get(cacheKey());
        // A missing entry gives null without any deserializing.
        return value == null ? null : ObjectSerialUtil.deSerializedBytes(value);
    }

    /** The editor of this element on the form. */
    public Control getControl(IFormView view) {
        Control control = new FieldEdit();
        control.setKey(sign);
        control.setView(view);
        return control;
    }
}
