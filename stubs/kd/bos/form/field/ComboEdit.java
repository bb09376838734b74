package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: a drop-down field; it keeps the options it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The options the field offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    /** The field's label as the user sees it. */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}
