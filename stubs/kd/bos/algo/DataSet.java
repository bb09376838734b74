package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in: the rows of a query, read once from the start. */
public class DataSet {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The rows from start on, at most count of them. */
    public DataSet limit(int start, int count) {
        return new DataSet(new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size()))));
    }

    public boolean hasNext() {
        return !rows.isEmpty();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Nothing to release: the rows are held in memory. */
    public void close() {
    }
}
