package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: the rows an entry grid shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** The index after the last row shown: the grid shows all rows on one page. */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
