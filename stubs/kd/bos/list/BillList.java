package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: the grid of a list. It lists the rows of the list's bill entity from the store,
 * with the list parameter's filters and those that setFilter adds; the plug-ins of a list form
 * hear setFilter, beforePackageData, row clicks and hyperlink clicks.
 */
public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection pageData = new DynamicObjectCollection();
    private String orderBy;
    private String defaultView;

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        if (view instanceof ListView) {
            for (AbstractFormPlugin p : ((ListView) view).getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    plugins.add((AbstractListPlugin) p);
                }
            }
        }
        return plugins;
    }

    /** Lists the rows again. */
    public void refresh() {
        ListShowParameter param = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(orderBy != null ? orderBy : param.getListFilterParameter().getOrderBy());
        listPlugins().forEach(p -> p.setFilter(event));
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(event));
        String entity = param.getBillFormId();
        List<DynamicObject> rows = QueryServiceHelper.sorted(Store.query(entity, filters.toArray(new QFilter[0])), event.getOrderBy());
        DynamicObjectCollection data = new DynamicObjectCollection(Store.type(entity), null, rows);
        listPlugins().forEach(p -> p.beforePackageData(new BeforePackageDataEvent(this, data)));
        pageData = data;
        selectedRows.clear();
    }

    /** The rows shown, as the plug-ins left them. */
    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The user selects rows by their index in the shown rows. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            ListSelectedRow row = new ListSelectedRow(pageData.get(index).getPkValue());
            row.setRowKey(index);
            row.setNumber(pageData.get(index).getString("number"));
            row.setName(pageData.get(index).getString("name"));
            selectedRows.add(row);
        }
    }

    /** The user clicks a row. */
    public void rowClick(int index) {
        selectRows(index);
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows.get(0));
        listPlugins().forEach(p -> p.listRowClick(event));
        new ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(event));
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(int index, String fieldName) {
        selectRows(index);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(event));
        if (!args.isCancel()) {
            // the default: the row opens in its bill form for editing; the list's plug-ins hear it close
            String billFormId = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
            kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
            param.setFormId(billFormId);
            param.setCustomParam("pkId", pageData.get(index).getPkValue());
            param.setStatus(kd.bos.bill.OperationStatus.EDIT);
            param.setCloseCallBack(new kd.bos.form.CloseCallBack(view, billFormId));
            view.showForm(param);
        }
    }

    /** The view the list shows first: "gridview" or the card view. */
    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public String getDefaultView() {
        return defaultView;
    }
}
