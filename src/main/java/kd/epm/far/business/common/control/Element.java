package kd.epm.far.business.common.control;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * A control that a dynamic page adds to a form, by its sign (key). Its value is kept in the page
 * cache, so it lives as long as the page.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sign;

    public Element(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    private String cacheKey() {
        return "element_" + sign;
    }

    public void setValue(IPageCache cache, Object value) {
        if (value == null) {
            cache.remove(cacheKey());
        } else {
            cache.put(cacheKey(), ObjectSerialUtil.toByteSerialized(value));
        }
    }

    public Object getValue(IPageCache cache) {
        String value = cache.get(cacheKey());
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
