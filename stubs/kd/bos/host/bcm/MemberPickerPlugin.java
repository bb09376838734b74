/*
 * Does nothing on close unless rows are ticked. It reads the range once and returns a value whose
 * shape depends on whether the picker is single-select and on which dimension entity holds the
 * first row's dimension.
 */
package kd.bos.host.bcm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the member pickers of the consolidation and budgeting apps (form bcm_memberpicker):
 * the list of a dimension's members (the member entity it opens on). Closed with rows ticked, it
 * hands them to the form that opened it as those apps do: a single picker the member's row; a
 * several-members picker of a budgeting dimension (epm_dimension) the list rows, each with its
 * range as "scope" of its data; of a consolidation dimension the rows of its entry "entryentity"
 * (mnum1, mname1, mid1, filltypevalue1: the range). The range is the field "range" (10: the member itself).
 */
public class MemberPickerPlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        ListSelectedRowCollection rows = ((BillList) getView().getControl(Host.LIST_KEY)).getSelectedRows();
        if (rows.isEmpty()) {
            return;
        }
        int range = Integer.parseInt(String.valueOf(getModel().getValue("range")));
        if (!param.isMultiSelect()) {
            getView().returnDataToParent(Store.loadSingle(param.getBillFormId(), rows.get(0).getPrimaryKeyValue()));
        } else if (QueryServiceHelper.exists("epm_dimension", rows.get(0).getDataMap().get("dimension"))) {
            rows.forEach(row -> row.getDataMap().put("scope", range));
            getView().returnDataToParent(rows);
        } else {
            DynamicObjectCollection picked = getModel().getEntryEntity("entryentity");
            for (ListSelectedRow row : rows) {
                DynamicObject member = picked.addNew();
                member.set("seq", picked.size());
                member.set("mnum1", row.getNumber());
                member.set("mname1", row.getName());
                member.set("mid1", row.getPrimaryKeyValue());
                member.set("filltypevalue1", range);
            }
            getView().returnDataToParent(picked);
        }
    }
}
