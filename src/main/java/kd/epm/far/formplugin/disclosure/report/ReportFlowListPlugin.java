/*
 * Adds a filter to the report flow list that narrows its rows unless the form was opened with the
 * custom parameter isCustom set to "1".
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

public class ReportFlowListPlugin extends AbstractBaseListPlugin{
	
	private static final String BILL_LIST_AP = "billlistap";
	
	
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String isCustom  = (String) getFormCustomParam("isCustom");
        // The comparison ignores case, and a missing parameter (null) also takes this branch, so
        // only an explicit "1" leaves the list query unchanged.
        if (!"1".equalsIgnoreCase(isCustom)){
            e.getQFilters().add(new QFilter("1","!=",1));
        }
    }

}
