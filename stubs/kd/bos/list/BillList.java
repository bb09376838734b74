package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataListener;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the grid of a list. It lists the rows of the list's bill entity from the store,
 * with the list parameter's filters, the plug-in's filter parameter and those that setFilter adds;
 * the plug-ins of a list form hear setFilter, the creation of the columns and of the provider of
 * the rows (kd.bos.mvc.list.ListDataProvider, which a plug-in may replace), beforePackageData and
 * each shown cell (packageData), row clicks and hyperlink clicks. A list on a form that is not a
 * list form shows the entity its control's metadata names ("entity").
 */
public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection pageData = new DynamicObjectCollection();
    private String orderBy;
    private String defaultView;
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private FilterParameter filterParameter;
    private List<IListColumn> listColumns;
    private final List<kd.bos.list.events.CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final ListContext context = new ListContext();
    private int focusIndex = -1;

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    /** What the list has built: its columns (the entry's DTOs); once cleared, they are built anew. */
    public ListContext getContext() {
        return context;
    }

    /** The list's built state. */
    public static class ListContext {
        private final List<Object> entryEntityDtos = new ArrayList<>();

        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }
    }

    /** The list's bill entity: a list form's, or the one the list control's metadata names. */
    private String billFormId;

    /** The entity the list shows, in place of the one its form names. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private String billFormId() {
        if (billFormId != null) {
            return billFormId;
        }
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        }
        return ((kd.bos.mvc.form.FormView) view).getMeta().section("controls").getJSONObject(key).getString("entity");
    }

    /** The plug-in's filters, used with the list parameter's from the next refresh on. */
    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The list's bill entity. */
    public MainEntityType getEntityType() {
        return Store.type(billFormId());
    }

    /** The primary key (the store's long key) of the row the user last selected; null when none is. */
    public Object getFocusRowPkId() {
        return focusIndex < 0 ? null : DynamicObject.toLong(pageData.get(focusIndex).getPkValue());
    }

    /**
     * The columns, created when the list first shows: the list control's "columns" in the form's
     * metadata (field keys or "a.b" paths), else the entity's fields; the list plug-ins and the
     * create-columns listeners may change them.
     */
    public List<IListColumn> getListColumns() {
        if (listColumns == null || context.getEntryEntityDtos().isEmpty()) {
            com.alibaba.fastjson.JSONObject control = ((kd.bos.mvc.form.FormView) view).getMeta().section("controls").getJSONObject(key);
            List<String> keys = new ArrayList<>();
            if (control != null && control.containsKey("columns")) {
                keys.addAll(control.getJSONArray("columns").toJavaList(String.class));
            } else {
                getEntityType().getProperties().forEach(p -> {
                    if (!"id".equals(p.getName()) && !(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                            && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getEntryType() != null)) {
                        keys.add(p.getName());
                    }
                });
            }
            listColumns = new ArrayList<>();
            for (String k : keys) {
                ListColumn column = new ListColumn();
                column.setFieldKey(k);
                column.setListFieldKey(k);
                column.setContext(this);
                listColumns.add(column);
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(listColumns);
            listPlugins().forEach(p -> p.beforeCreateListColumns(args));
            new ArrayList<>(createListColumnsListeners).forEach(l -> l.createListColumns(args));
            listColumns = args.getListColumns();
            context.getEntryEntityDtos().clear();
            context.getEntryEntityDtos().addAll(listColumns);
        }
        return listColumns;
    }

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
        // the list plug-ins of a list form, or of a form run by list plug-ins
        if (view instanceof kd.bos.mvc.form.FormView) {
            for (AbstractFormPlugin p : ((kd.bos.mvc.form.FormView) view).getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    plugins.add((AbstractListPlugin) p);
                }
            }
        }
        return plugins;
    }

    /** Lists the rows again. */
    public void refresh() {
        ListFilterParameter listFilter = view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter() : new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
        if (filterParameter != null) {
            filters.addAll(filterParameter.getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(orderBy != null ? orderBy : filterParameter != null && filterParameter.getOrderBy() != null
                ? filterParameter.getOrderBy() : listFilter.getOrderBy());
        listPlugins().forEach(p -> p.setFilter(event));
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(event));
        filters.addAll(event.getCustomQFilters());
        List<IListColumn> columns = getListColumns();
        // the rows come from the provider, which the plug-ins may replace
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        new ArrayList<>(createListDataProviderListeners).forEach(l -> l.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(billFormId(), filters.toArray(new QFilter[0]), event.getOrderBy());
        // Every matching row is read in one call, from the first row to the last, so the shown
        // rows are the whole result; the platform's list reads and shows its rows one page at a
        // time.
        DynamicObjectCollection data = provider.getData(0, Integer.MAX_VALUE);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, data);
        listPlugins().forEach(p -> p.beforePackageData(before));
        new ArrayList<>(beforePackageDataListeners).forEach(l -> l.beforePackageData(before));
        for (DynamicObject row : data) {
            for (IListColumn column : columns) {
                if (((ListColumn) column).getVisible() != 0) {
                    PackageDataEvent cell = new PackageDataEvent(this, row, column.getListFieldKey());
                    new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(cell));
                }
            }
        }
        pageData = data;
        if (clearSelection) {
            selectedRows.clear();
            focusIndex = -1;
        }
        new ArrayList<>(afterBindDataListeners).forEach(l -> l.accept(new java.util.EventObject(this)));
    }

    private boolean clearSelection = true;
    private final List<java.util.function.Consumer<java.util.EventObject>> afterBindDataListeners = new ArrayList<>();

    /** Whether listing the rows again drops the selection (it does unless set otherwise). */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** Hears that the list shows its rows anew. */
    public void addAfterBindDataListener(java.util.function.Consumer<java.util.EventObject> listener) {
        afterBindDataListeners.add(listener);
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
            row.setDataMap(new java.util.LinkedHashMap<>(pageData.get(index).values()));
            selectedRows.add(row);
            focusIndex = index;
        }
    }

    /** The user clicks a row. */
    public void rowClick(int index) {
        selectRows(index);
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows.get(0));
        listPlugins().forEach(p -> p.listRowClick(event));
        // a list plug-in that also registered itself as a listener hears the click once
        new ArrayList<>(rowClickListeners).stream().filter(l -> !listPlugins().contains(l)).forEach(l -> l.listRowClick(event));
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(int index, String fieldName) {
        selectRows(index);
        HyperLinkClickEvent event = new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, index, selectedRows.get(0));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(event));
        if (!args.isCancel() && hyperListeners.isEmpty()) {
            // the default, when no listener of the list's own handles the link: the row opens in
            // its bill form for editing; the list's plug-ins hear it close
            String billFormId = billFormId();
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
