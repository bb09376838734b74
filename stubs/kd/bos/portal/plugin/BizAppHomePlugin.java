package kd.bos.portal.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

/**
 * Host stand-in: the app home page. Forms opened from it go into the tab control "_submaintab_",
 * one tab a form, keyed by the form's page id.
 */
public class BizAppHomePlugin extends AbstractFormPlugin implements TabSelectListener {
    protected static final Log logger = LogFactory.getLog(BizAppHomePlugin.class);
    private static final String MAIN_TAB = "_submaintab_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(MAIN_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
    }

    /** The bill form id of the form in the current tab: a list's bill form, else the form id. */
    protected String getBillFormId() {
        Tab tab = getControl(MAIN_TAB);
        IFormView view = tab == null ? null : getView().getViewNoPlugin(tab.getCurrentTab());
        if (view == null) {
            return null;
        }
        return view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormShowParameter().getFormId();
    }
}
