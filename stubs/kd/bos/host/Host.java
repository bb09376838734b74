package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Host stand-in: runs forms in one process, as the platform does. It opens a form from its
 * metadata with the plug-ins' life cycle, hands the user's actions to the listeners the plug-ins
 * wired, runs operations on the store and tells a parent when a child closes. Each action starts a
 * new request (the thread cache is cleared); a business error is shown to the user.
 */
public class Host {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<String> SHOWN = new ArrayList<>();
    private static final AtomicLong PAGES = new AtomicLong();
    /** The key of a list form's grid. */
    public static final String LIST_KEY = "billlistap";

    /** What the user was shown since the last call, one line each. */
    public static synchronized List<String> takeShown() {
        List<String> lines = new ArrayList<>(SHOWN);
        SHOWN.clear();
        return lines;
    }

    public static synchronized void shown(String line) {
        SHOWN.add(line);
    }

    public static FormView findView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static Map<String, FormView> views() {
        return VIEWS;
    }

    /** Forgets every open form, as a new session of the browser, and what the app caches hold (edit locks, agreements). */
    public static void reset() {
        VIEWS.clear();
        SHOWN.clear();
        ThreadCache.clear();
        kd.bos.cache.CacheFactory.clearAppCaches();
    }

    public static FormView open(String formId, String appId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        return open(param, null);
    }

    /** Opens a form; returns null when a plug-in cancelled the open (its message is shown). */
    public static FormView open(FormShowParameter param, FormView parent) {
        boolean list = param instanceof ListShowParameter;
        if (list && ((ListShowParameter) param).getBillFormId() == null && Meta.get(param.getFormId()) != null) {
            // a list form opened by its own id: its list control names the entity it lists ("entity")
            JSONObject listControl = Meta.get(param.getFormId()).section("controls").getJSONObject(LIST_KEY);
            ((ListShowParameter) param).setBillFormId(listControl == null ? null : listControl.getString("entity"));
        }
        // a list form of its own (not the platform's bos_list) shows the entity's rows
        Meta meta = !list ? Meta.require(param.getFormId()) : Meta.get(param.getFormId()) != null
                ? Meta.require(((ListShowParameter) param).getBillFormId()).listMeta(param.getFormId())
                : Meta.require(((ListShowParameter) param).getBillFormId()).listMeta();
        if (param.getAppId() == null) {
            param.setAppId(parent != null ? parent.getFormShowParameter().getAppId() : meta.getApp());
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
            param.setParentFormId(parent.getEntityId());
        }
        if (param.getPageId() == null) {
            param.setPageId(meta.getId() + "_" + PAGES.incrementAndGet());
        }
        FormView view = list ? new ListView(param, meta, parent) : new FormView(param, meta, parent);
        for (String className : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
        return run(view, () -> {
            List<AbstractFormPlugin> plugins = view.getPlugins();
            // as on the platform, the plug-ins find a data model (still without data) from the start
            // a list form with fields of its own (a model picker, a checkbox) has its own data model
            MainEntityType ownType = list && !meta.section("fields").isEmpty() ? meta.createType() : Store.type(meta.getId());
            view.setModel(new AbstractFormDataModel(ownType));
            // a bill or base-data form opened with a pk id finds its stored row from the start
            Object earlyPk = list ? null : param.getCustomParam("pkId");
            DynamicObject earlyRow = earlyPk == null ? null : Store.loadSingle(meta.getId(), earlyPk);
            if (earlyRow != null) {
                ((AbstractFormDataModel) view.getModel()).setDataEntity(earlyRow);
            }
            plugins.forEach(AbstractFormPlugin::initialize);
            plugins.forEach(p -> p.registerListener(new EventObject(view)));
            if (list || plugins.stream().anyMatch(p -> p instanceof kd.bos.list.plugin.AbstractListPlugin)) {
                // a list's toolbars (or those of a form run by list plug-ins) tell each list
                // plug-in of their clicks, as the platform does
                for (String key : meta.controlKeys()) {
                    if ("toolbar".equals(meta.controlType(key))) {
                        plugins.stream().filter(p -> p instanceof kd.bos.list.plugin.AbstractListPlugin)
                                .forEach(p -> ((Toolbar) view.getControl(key)).addItemClickListener(p));
                    }
                }
            }
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
            for (AbstractFormPlugin p : plugins) {
                p.preOpenForm(pre);
                if (pre.isCancel()) {
                    shown(meta.getId() + " refused: " + pre.getCancelMessage());
                    if (parent != null) {
                        parent.getMessages().add("refused: " + pre.getCancelMessage());
                    }
                    return null;
                }
            }
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(ownType);
            plugins.forEach(p -> p.getEntityType(typeArgs));
            MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
            AbstractFormDataModel model = new AbstractFormDataModel(type);
            model.addPropertyChangedListener(args -> view.getPlugins().forEach(p -> p.propertyChanged(args)));
            view.setModel(model);
            VIEWS.put(param.getPageId(), view);
            Object pkId = param.getCustomParam("pkId");
            DynamicObject stored = pkId == null ? null : Store.loadSingle(meta.getId(), pkId);
            if (stored != null) {
                model.setDataEntity(stored);
                plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
            } else {
                meta.section("fields").forEach((k, f) -> {
                    if (((JSONObject) f).containsKey("default")) {
                        model.getDataEntity().set(k, ((JSONObject) f).get("default"));
                    }
                });
                // an entry's "rows": the rows new data starts with (the entry's default row count)
                meta.section("entries").forEach((k, e) -> model.batchCreateNewEntryRow(k, ((JSONObject) e).getIntValue("rows")));
                // as on the platform, values set while the new data is created fire no change events
                model.beginInit();
                plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
                model.endInit();
            }
            model.setDataChanged(false);
            plugins.forEach(p -> p.beforeBindData(new EventObject(view)));
            plugins.forEach(p -> p.afterBindData(new EventObject(view)));
            if (view.getControl(LIST_KEY) instanceof BillList) {
                ((BillList) view.getControl(LIST_KEY)).refresh();
            }
            if (parent != null) {
                Control target = parent.getControl(param.getOpenStyle().getTargetKey());
                if (target != null && !(target instanceof Tab) && param.getOpenStyle().getShowType() == ShowType.InContainer) {
                    // as on the platform, a form shown in a container replaces the one shown there before
                    new ArrayList<>(parent.getChildren().values()).stream().filter(c -> c.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                            && param.getOpenStyle().getTargetKey().equals(c.getFormShowParameter().getOpenStyle().getTargetKey())).forEach(Host::close);
                }
                parent.getChildren().put(param.getPageId(), view);
                if (target instanceof Tab) {
                    ((Tab) target).setCurrentTab(param.getPageId());
                }
                shown(parent.getEntityId() + " opened: " + meta.getId() + " (" + param.getPageId() + ")");
            }
            return view;
        });
    }

    /** Creates the control for a key from the form's metadata; null when the form has none. */
    public static Control createControl(Meta meta, String key) {
        String type = meta.controlType(key);
        if (type == null) {
            return null;
        }
        Control control;
        switch (type) {
            case "basedata":
                control = new BasedataEdit();
                break;
            case "field":
                control = new FieldEdit();
                break;
            case "entry":
                control = new EntryGrid();
                break;
            case "tab":
                Tab tab = new Tab();
                meta.section("controls").getJSONObject(key).getJSONArray("items").toJavaList(String.class).forEach(tab::addTab);
                control = tab;
                break;
            case "toolbar":
                control = new Toolbar();
                break;
            case "button":
                control = new Button();
                break;
            case "billlist":
                control = new BillList();
                break;
            case "tree":
                TreeView tree = new TreeView();
                tree.setMulti(Boolean.TRUE.equals(meta.section("controls").getJSONObject(key).getBoolean("multi")));
                control = tree;
                break;
            case "custom":
                control = new kd.bos.ext.form.control.CustomControl();
                break;
            default:
                try {
                    control = (Control) Class.forName(type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("control type " + type, e);
                }
        }
        return control;
    }

    /** Runs one user action as a request: a business error is shown, and the action gives null. */
    public static <T> T run(FormView view, java.util.function.Supplier<T> action) {
        ThreadCache.clear();
        try {
            return action.get();
        } catch (KDException e) {
            view.getMessages().add("error: " + e.getMessage());
            shown(view.getEntityId() + " error: " + e.getMessage());
            return null;
        }
    }

    public static void setValue(FormView view, String key, Object value) {
        run(view, () -> {
            view.getModel().setValue(key, value);
            return null;
        });
    }

    /** Sets a field of an entry row, as the user does in the grid: the row becomes the current (selected) one and the plug-ins hear the change. */
    public static void setValue(FormView view, String key, Object value, int row) {
        run(view, () -> {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p;
                if (entry.getEntryType() != null && entry.getEntryType().getProperty(key) != null) {
                    if (view.getControl(entry.getName()) instanceof EntryGrid) {
                        ((EntryGrid) view.getControl(entry.getName())).selectRows(row);
                    }
                    ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entry.getName(), row);
                    DynamicObject rowEntity = view.getModel().getEntryRowEntity(entry.getName(), row);
                    Object old = rowEntity.get(key);
                    view.getModel().setValue(key, value, row);
                    if (Store.compare(old, rowEntity.get(key)) != 0) {
                        kd.bos.entity.datamodel.events.PropertyChangedArgs args = new kd.bos.entity.datamodel.events.PropertyChangedArgs(
                                entry.getEntryType().getProperty(key),
                                new kd.bos.entity.datamodel.events.ChangeData[]{new kd.bos.entity.datamodel.events.ChangeData(row, rowEntity, old, rowEntity.get(key))});
                        view.getPlugins().forEach(pl -> pl.propertyChanged(args));
                    }
                    return null;
                }
            }
            view.getModel().setValue(key, value, row);
            return null;
        });
    }

    /** Adds a row to an entry, as the grid's "add row" does. */
    public static void addEntryRow(FormView view, String entryKey) {
        run(view, () -> view.getModel().createNewEntryRow(entryKey));
    }

    /** Whether the user cannot use a control: it was disabled; a disabled control is shown as such. */
    private static boolean disabled(FormView view, String key) {
        if (Boolean.FALSE.equals(view.getEnabled().get(key))) {
            shown(view.getEntityId() + " disabled: " + key);
            return true;
        }
        return false;
    }

    public static void click(FormView view, String key) {
        if (disabled(view, key)) {
            return;
        }
        run(view, () -> {
            // a control added at run time is built anew by the click's request (onGetControl wires it there)
            Control control = view.getMeta().controlType(key) == null && view.getControl(key) != null ? view.wireAnew(key) : view.getControl(key);
            if (control == null) {
                throw new IllegalArgumentException("no control " + key);
            }
            kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(control);
            view.getPlugins().forEach(p -> p.beforeClick(before));
            if (before.isCancel()) {
                return null;
            }
            control.click();
            return null;
        });
    }

    /** Clicks a toolbar item; the toolbar is the one whose metadata lists the item, or the first. */
    public static void itemClick(FormView view, String itemKey) {
        if (disabled(view, itemKey)) {
            return;
        }
        run(view, () -> {
            Toolbar toolbar = null;
            for (String key : view.getMeta().controlKeys()) {
                if ("toolbar".equals(view.getMeta().controlType(key))) {
                    List<String> items = view.getMeta().section("controls").getJSONObject(key).getJSONArray("items") == null ? null
                            : view.getMeta().section("controls").getJSONObject(key).getJSONArray("items").toJavaList(String.class);
                    if (toolbar == null || (items != null && items.contains(itemKey))) {
                        toolbar = view.getControl(key);
                    }
                }
            }
            if (toolbar == null) {
                throw new IllegalArgumentException("no toolbar on " + view.getEntityId());
            }
            if (toolbar.itemClick(itemKey, itemKey)) {
                String opKey = view.getMeta().section("operations").containsKey(itemKey) ? itemKey : null;
                if (opKey != null) {
                    invokeOperation(view, opKey);
                }
            }
            return null;
        });
    }

    /** Clicks a row of an entry grid, or of a list's grid (by its index in the shown rows). */
    public static void rowClick(FormView view, String entryKey, int row) {
        run(view, () -> {
            if (view.getControl(entryKey) instanceof BillList) {
                ((BillList) view.getControl(entryKey)).rowClick(row);
                return null;
            }
            EntryGrid grid = view.getControl(entryKey);
            grid.rowClick(row);
            return null;
        });
    }

    /** Ticks rows of an entry grid. */
    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        run(view, () -> {
            EntryGrid grid = view.getControl(entryKey);
            grid.selectRows(rows);
            return null;
        });
    }

    /** Deletes rows of an entry, as the grid's "delete row" does: beforeDeleteRow (a cancel keeps them), then afterDeleteRow. */
    public static void deleteEntryRows(FormView view, String entryKey, int... rows) {
        run(view, () -> {
            Object entry = view.getModel().getDataEntityType().getProperty(entryKey);
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entry, rows);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeDeleteRow(before);
                if (before.isCancel()) {
                    return null;
                }
            }
            view.getModel().deleteEntryRows(entryKey, rows);
            kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs after = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entry, rows);
            view.getPlugins().forEach(p -> p.afterDeleteRow(after));
            return null;
        });
    }

    /** The user enters a text in a search box. */
    public static void search(FormView view, String searchKey, String text) {
        run(view, () -> {
            ((kd.bos.form.control.Search) view.getControl(searchKey)).search(text);
            return null;
        });
    }

    /** The user uploads a local file to an attachment panel. */
    public static void upload(FormView view, String panelKey, String path) {
        run(view, () -> {
            ((kd.bos.form.control.AttachmentPanel) view.getControl(panelKey)).upload(new java.io.File(path));
            return null;
        });
    }

    /** Clicks the hyperlink of a field in a row of an entry grid. */
    public static void hyperLink(FormView view, String entryKey, int row, String fieldName) {
        run(view, () -> {
            ((EntryGrid) view.getControl(entryKey)).hyperLinkClick(row, fieldName);
            return null;
        });
    }

    /** Answers the confirm box waiting on the form: its plug-in, or each of the form's, hears it. */
    public static void confirm(FormView view, boolean yes) {
        run(view, () -> {
            kd.bos.form.ConfirmCallBackListener listener = view.takePendingConfirm();
            if (listener == null) {
                throw new IllegalStateException("no confirm is waiting on " + view.getEntityId());
            }
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                    yes ? MessageBoxResult.Yes : MessageBoxResult.No);
            if (listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
            } else {
                view.getPlugins().forEach(p -> p.confirmCallBack(event));
            }
            return null;
        });
    }

    /** Selects rows of a list form by their index in the shown rows. */
    public static void selectRows(FormView view, int... indexes) {
        run(view, () -> {
            ((BillList) view.getControl(LIST_KEY)).selectRows(indexes);
            return null;
        });
    }

    /** Clicks the hyperlink of a field in a row of a list form. */
    public static void hyperLink(FormView view, int index, String fieldName) {
        run(view, () -> {
            ((BillList) view.getControl(LIST_KEY)).hyperLinkClick(index, fieldName);
            return null;
        });
    }

    /** Clicks a node of a tree control: it is focused, and the tree's click listeners hear it. */
    public static void treeNodeClick(FormView view, String treeKey, String nodeId) {
        if (disabled(view, treeKey)) {
            return;
        }
        run(view, () -> {
            TreeView tree = view.getControl(treeKey);
            tree.treeNodeClick(nodeId);
            return null;
        });
    }

    /** Ticks nodes of a tree control, or unticks ticked ones, one after the other; a disabled node cannot be ticked. */
    public static void treeNodeCheck(FormView view, String treeKey, String... nodeIds) {
        if (disabled(view, treeKey)) {
            return;
        }
        run(view, () -> {
            TreeView tree = view.getControl(treeKey);
            for (String nodeId : nodeIds) {
                if (tree.getNode(nodeId) != null && tree.getNode(nodeId).isDisabled()) {
                    shown(view.getEntityId() + " disabled: " + treeKey + " " + nodeId);
                } else {
                    tree.treeNodeCheck(nodeId);
                }
            }
            return null;
        });
    }

    /** A custom control sends an event from the browser: each plug-in of the form hears customEvent. */
    public static void customEvent(FormView view, String controlKey, String eventName, String eventArgs) {
        run(view, () -> {
            if (!view.isCustomControl(controlKey)) {
                throw new IllegalArgumentException("no custom control " + controlKey);
            }
            Control control = view.getControl(controlKey);
            kd.bos.form.events.CustomEventArgs args = new kd.bos.form.events.CustomEventArgs(control == null ? view : control, eventName, eventArgs);
            view.getPlugins().forEach(p -> p.customEvent(args));
            return null;
        });
    }

    /** The browser's timer ticks a started progress bar. */
    public static void tick(FormView view, String progressBarKey) {
        run(view, () -> {
            ((kd.bos.form.control.ProgressBar) view.getControl(progressBarKey)).tick();
            return null;
        });
    }

    public static void selectTab(FormView view, String tabControl, String tabKey) {
        run(view, () -> {
            Tab tab = view.getControl(tabControl);
            tab.activateTab(tabKey);
            return null;
        });
    }

    /** Opens the picker of a base-data field: the rows it offers, after the plug-ins' filters. */
    public static List<DynamicObject> f7(FormView view, String fieldKey) {
        List<DynamicObject> rows = run(view, () -> {
            // The picker opens in a request of its own, which builds the field's control anew (the
            // plug-ins' onGetControl) and wires its listeners again (registerListener).
            BasedataEdit edit = view.wireAnew(fieldKey);
            ListShowParameter param = new ListShowParameter();
            String ref = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) view.getModel().getDataEntityType()
                    .getProperty(fieldKey)).getRefEntity();
            param.setBillFormId(ref);
            param.setLookUp(true);
            param.getListFilterParameter().setQFilters(new ArrayList<>());
            if (edit.getQFilters() != null) {
                param.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
            }
            if (edit.beforeF7Select(param, 0).isCancel()) {
                return new ArrayList<>();
            }
            return Store.query(ref, param.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        });
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Picks a row in a base-data field's picker: the field takes it, then the picker's after-select listeners hear it. */
    public static void pick(FormView view, String fieldKey, Object id) {
        run(view, () -> {
            view.getModel().setValue(fieldKey, id);
            ((BasedataEdit) view.getControl(fieldKey)).afterF7Select();
            return null;
        });
    }

    /** Clicks a cell (row and field) of an entry grid. */
    public static void cellClick(FormView view, String entryKey, int row, String fieldKey) {
        run(view, () -> {
            ((EntryGrid) view.getControl(entryKey)).cellClick(row, fieldKey);
            return null;
        });
    }

    /** Runs an operation: beforeDoOperation, the operation on the store, afterDoOperation. */
    public static OperationResult invokeOperation(FormView view, String operateKey) {
        String type = view.getMeta().section("operations").getJSONObject(operateKey) == null ? operateKey
                : view.getMeta().section("operations").getJSONObject(operateKey).getString("type");
        FormOperate op = "delete".equals(type) ? new kd.bos.entity.operate.Delete(operateKey, view)
                : "save".equals(type) ? new kd.bos.entity.operate.Save(operateKey, view)
                : "deleteentry".equals(type) ? new kd.bos.form.operate.formop.DeleteEntry(operateKey, view,
                        view.getMeta().section("operations").getJSONObject(operateKey).getString("entry")) : new FormOperate(operateKey, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.getPlugins().forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject data = view.getModel().getDataEntity();
        JSONObject opMeta = view.getMeta().section("operations").getJSONObject(operateKey);
        // the operation plug-ins its metadata names run around it (see OperationPlugins)
        List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> opPlugins = OperationPlugins.create(opMeta);
        if (!OperationPlugins.before(opPlugins, view, new DynamicObject[]{data})) {
            result.setSuccess(false);
            return result;
        }
        JSONObject parentField = view.getMeta().section("fields").getJSONObject("parent");
        if ("save".equals(type) && parentField != null && view.getEntityId().equals(parentField.getString("ref"))
                && view.getMeta().section("fields").containsKey("longnumber")) {
            // base data in a tree: the platform derives the long number from the parent's
            DynamicObject parent = data.getDynamicObject("parent");
            data.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + "!") + data.getString("number"));
        }
        if ("save".equals(type)) {
            Store.save(data);
            result.getSuccessPkIds().add(data.getPkValue());
        } else if ("delete".equals(type)) {
            Store.delete(view.getEntityId(), data.getPkValue());
            result.getSuccessPkIds().add(data.getPkValue());
        } else if ("deleteentry".equals(type)) {
            // deletes the ticked rows of the entry (the "entry" of the operation's metadata), else the focused one
            String entry = view.getMeta().section("operations").getJSONObject(operateKey).getString("entry");
            EntryGrid grid = view.getControl(entry);
            int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[]{grid.getSelectedRow()};
            view.getModel().deleteEntryRows(entry, java.util.Arrays.stream(rows).filter(r -> r >= 0).toArray());
        }
        OperationPlugins.after(opPlugins, new DynamicObject[]{data});
        view.getPlugins().forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        return result;
    }

    /** As on the platform, the forms shown in a closed form's containers go with it. */
    private static void release(FormView view) {
        view.getChildren().values().stream().filter(c -> c.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer).forEach(c -> {
            c.setClosed(true);
            VIEWS.remove(c.getPageId(), c);
            release(c);
        });
    }

    /** Closes a form; a parent that asked for it hears closedCallBack with the returned data. */
    public static void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent beforeClosed = new kd.bos.form.events.BeforeClosedEvent(view);
        view.getPlugins().forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        view.setClosed(true);
        VIEWS.remove(view.getPageId(), view);
        release(view);
        FormView parent = (FormView) view.getParentView();
        if (parent != null) {
            parent.getChildren().remove(view.getPageId(), view);
            Control target = parent.getControl(view.getFormShowParameter().getOpenStyle().getTargetKey());
            if (target instanceof Tab) {
                ((Tab) target).getTabs().remove(view.getPageId());
            }
            kd.bos.form.CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
            if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                        new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
            } else if (callBack != null && callBack.getPlugin() == parent) {
                // a callback of the parent form itself: each of its plug-ins hears it
                parent.getPlugins().forEach(p -> p.closedCallBack(
                        new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData())));
            } else if (callBack != null && callBack.getPlugin() instanceof String) {
                // a callback to a plug-in of the parent named by its class
                parent.getPlugins().stream().filter(p -> p.getClass().getName().equals(callBack.getPlugin())).forEach(p -> p.closedCallBack(
                        new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData())));
            }
        }
        view.getPlugins().forEach(p -> p.pageRelease(new EventObject(view)));
        shown(view.getEntityId() + " closed");
    }
}
