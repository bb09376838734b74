package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: an option of a drop-down field, its caption and stored value. */
public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
