package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** Host stand-in: a list's columns are about to be created; plug-ins may change them. */
public class BeforeCreateListColumnsArgs {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Replaces the columns. */
    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
