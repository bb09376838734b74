package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** Host stand-in: the grid of an entry; it keeps the selected row and the page shown. */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int pageIndex = 1;
    private int selectedRow = -1;
    private List<DynamicObject> selectRows = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(int row, String fieldName) {
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** The grid's state in the browser: the rows ticked. */
    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    /** The editors of the entry's fields. */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        view.getModel().getEntryEntity(key).getDynamicObjectType().getProperties().forEach(p -> {
            Control own = "id".equals(p.getName()) ? null : view.getControl(p.getName());
            if (own instanceof kd.bos.form.field.FieldEdit) {
                // a field whose editor the form declares (e.g. a combo)
                edits.add((kd.bos.form.field.FieldEdit) own);
            } else if (!"id".equals(p.getName())) {
                kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
                edit.setKey(p.getName());
                edit.setView(view);
                edits.add(edit);
            }
        });
        return edits;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void clearEntryState() {
        selectedRow = -1;
        selectRows = new ArrayList<>();
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /** The rows the user selected (ticked), where they are now: a deleted row is no longer selected. */
    public int[] getSelectRows() {
        List<DynamicObject> rows = view.getModel().getEntryEntity(key);
        return selectRows.stream().mapToInt(rows::indexOf).filter(i -> i >= 0).toArray();
    }

    /** The user ticks these rows. */
    public void selectRows(int... rows) {
        List<DynamicObject> data = view.getModel().getEntryEntity(key);
        selectRows = Arrays.stream(rows).filter(i -> i >= 0 && i < data.size()).mapToObj(data::get).collect(Collectors.toList());
    }

    /** The plug-in ticks these rows, the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        // focusRow is ignored here, so only the ticked rows change; the platform's grid also moves
        // its focus to that row.
        selectRows(rows);
    }

    /** The entry's rows in the form's data model. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** The user clicks a row. */
    public void rowClick(int row) {
        selectedRow = row;
        if (view.getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        }
        selectRows(row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks a cell (the row is focused first). */
    public void cellClick(int row, String fieldKey) {
        rowClick(row);
        kd.bos.form.control.events.CellClickEvent event = new kd.bos.form.control.events.CellClickEvent(this, row, fieldKey);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(event));
    }
}
