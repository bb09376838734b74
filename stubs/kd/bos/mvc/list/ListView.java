package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** Host stand-in: an open list of a bill or base-data entity. */
public class ListView extends FormView {
    public ListView(FormShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** A picker (a lookup list) hands the rows ticked in it to the form that opened it, if any. */
    @Override
    public Object getReturnData() {
        BillList list = getControl(Host.LIST_KEY);
        if (super.getReturnData() == null && ((ListShowParameter) getFormShowParameter()).isLookUp() && list != null
                && !list.getSelectedRows().isEmpty()) {
            return list.getSelectedRows();
        }
        return super.getReturnData();
    }
}
