package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Host stand-in: a base-data field whose picker (F7) lists the referenced entity's rows. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private List<QFilter> qFilters;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        if (!afterListeners.contains(listener)) {
            afterListeners.add(listener);
        }
    }

    /** The user picked a row in the picker (the field already holds it): the listeners hear it. */
    public void afterF7Select() {
        kd.bos.form.field.events.AfterF7SelectEvent event = new kd.bos.form.field.events.AfterF7SelectEvent(this);
        new ArrayList<>(afterListeners).forEach(l -> l.afterF7Select(event));
    }

    /** The user opens the picker: the listeners see, and may filter, its list parameter. */
    public BeforeF7SelectEvent beforeF7Select(ListShowParameter param, int row) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, param, row);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        return event;
    }
}
