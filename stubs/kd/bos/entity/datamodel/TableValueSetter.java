package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Host stand-in: values of several entry rows, set field by field, to create them at once. */
public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(java.util.Arrays.asList(fields));
    }

    /** Adds a field to the fields addRow takes values of, in order. */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    /** Adds a row: its values of the fields, in their order. */
    public void addRow(Object... values) {
        int row = rows.size();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            set(fields.get(i), values[i], row);
        }
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
