package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: a drop-down field; it keeps the options it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
