package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: one cell of a list is about to be shown: its row and column; plug-ins may change the row. */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private final String colKey;

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey) {
        super(source);
        this.rowData = rowData;
        this.colKey = colKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }
}
