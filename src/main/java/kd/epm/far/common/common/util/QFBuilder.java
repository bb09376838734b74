/*
 * Accumulates QFilter objects in the order added and hands them out as an array for queries.
 */
package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that all must hold.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /** A builder holding one filter. */
    public QFBuilder(String property, String cp, Object value) {
        // Same as the empty builder followed by one add.
        add(property, cp, value);
    }

    /** Adds a filter, as add. */
    public QFBuilder and(QFilter filter) {
        // and and add do the same thing; the two names only read differently in a chain.
        return add(filter);
    }

    /** Adds a filter, as add. */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        // Returns a new array on each call. An empty builder gives an empty array, and later adds
        // do not change arrays already returned.
        return filters.toArray(new QFilter[0]);
    }
}
