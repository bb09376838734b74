package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Host stand-in: a field of several base-data rows. Its picker is a list of the referenced
 * entity, opened from the form; the rows ticked there go to the close callback set on it, or,
 * when none is set, into the field, as the platform's own picker does.
 */
public class MulBasedataEdit extends BasedataEdit {

    /** The user opens the picker: the list, with the field's and the listeners' filters. */
    @Override
    public void click() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(((DynamicProperty) view.getModel().getDataEntityType().getProperty(key)).getRefEntity());
        param.setLookUp(true);
        if (getQFilters() != null) {
            param.getListFilterParameter().getQFilters().addAll(getQFilters());
        }
        if (!beforeF7Select(param, 0).isCancel()) {
            if (param.getCloseCallBack() == null) {
                param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
                    @Override
                    public void closedCallBack(ClosedCallBackEvent e) {
                        if (e.getReturnData() instanceof ListSelectedRowCollection) {
                            view.getModel().setValue(key, ((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues());
                        }
                    }
                }, key));
            }
            view.showForm(param);
        }
    }
}
