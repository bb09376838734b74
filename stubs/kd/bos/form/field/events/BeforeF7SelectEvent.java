package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/** Host stand-in: a base-data picker is about to open; its list parameter may be filtered. */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The base-data field whose picker opens (a field created at run time, not in the model: a property of its key). */
    public IDataEntityProperty getProperty() {
        Control field = (Control) getSource();
        IDataEntityProperty property = field.getView().getModel().getDataEntityType().getProperty(field.getKey());
        return property != null ? property : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(field.getKey(), null, null);
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Filters the picker's list further. */
    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().addAll(filters);
    }
}
