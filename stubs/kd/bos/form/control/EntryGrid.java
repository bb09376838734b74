package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/** Host stand-in: the grid of an entry; it keeps the selected row and the page shown. */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int pageIndex = 1;
    private int selectedRow = -1;

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void clearEntryState() {
        selectedRow = -1;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /** The user clicks a row. */
    public void rowClick(int row) {
        selectedRow = row;
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
