package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** Host stand-in: the base of a list plug-in; the list (kd.bos.list.BillList) calls these. */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {

    public void setFilter(SetFilterEvent e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The list is about to create the provider of its rows; the plug-in may set its own. */
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent e) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
    }
}
