/*
 * Turns value-caption pairs into the options of a combo control, and joins chosen values into the
 * single string a multi-select combo holds. The list overload reshapes its maps into pairs and
 * hands them to the map overload.
 */
package kd.epm.far.business.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Fills the options and values of combo fields.
 */
public class ComboEditUtil {

    /**
     * Makes the entries (value to caption) the options of the combo field, in their order, and
     * returns them; no entries leave the combo without options.
     */
    public static Map<String, String> buildComboEdit(Map<String, String> items, String key, IFormView view) {
        // Copying into a LinkedHashMap keeps the caller's order, and the returned map does not
        // change with later changes to items; null items give an empty map.
        Map<String, String> shown = items == null ? new LinkedHashMap<>() : new LinkedHashMap<>(items);
        List<ComboItem> comboItems = new ArrayList<>(shown.size());
        for (Map.Entry<String, String> item : shown.entrySet()) {
            comboItems.add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
        }
        // Key must name a combo control on the view, since the control is used as a ComboEdit.
        ComboEdit comboEdit = view.getControl(key);
        comboEdit.setComboItems(comboItems);
        return shown;
    }

    /** Makes the entries ("number" the value, "name" the caption) the options of the combo field, in their order. */
    public static void buildComboEdit(List<Map<String, String>> items, String key, IFormView view) {
        Map<String, String> shown = new LinkedHashMap<>();
        // A repeated number keeps its first position but takes the last name, because put on an
        // existing LinkedHashMap key leaves its place unchanged.
        items.forEach(item -> shown.put(item.get("number"), item.get("name")));
        buildComboEdit(shown, key, view);
    }

    /** Sets the values of a multi-select combo field, joined by ","; none clear it. */
    public static void buildComboEditValue(List<String> values, String key, IDataModel model) {
        // For example, ["a","b"] is stored as "a,b", while null or an empty list stores null.
        model.setValue(key, values == null || values.isEmpty() ? null : String.join(",", values));
    }
}
