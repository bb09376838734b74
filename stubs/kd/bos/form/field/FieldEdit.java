package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Host stand-in: the editor of a field. */
public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    /** Shows or hides a field of the form. */
    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, fieldKey);
    }
}
