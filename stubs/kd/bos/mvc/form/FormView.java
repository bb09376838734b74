package kd.bos.mvc.form;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;

/**
 * Host stand-in: an open form. It holds the plug-ins, the data model, the controls and the page
 * cache, and records what the user sees: messages, enabled and visible state, client actions
 * (downloads, URLs), the child forms and whether it closed.
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final Meta meta;
    private final FormView parent;
    private AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> actions = new ArrayList<>();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    private final java.util.Set<String> customControls = new java.util.HashSet<>();

    public FormView(FormShowParameter parameter, Meta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
    }

    public Meta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public List<String> getActions() {
        return actions;
    }

    public Map<String, FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : Host.createControl(meta, key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * The control of a key as a new request of the platform builds it: created anew, with the
     * listeners that the plug-ins' registerListener wires to it. The form's controls stay as they are.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T wireAnew(String key) {
        Map<String, Control> kept = new HashMap<>(controls);
        controls.clear();
        try {
            plugins.forEach(p -> p.registerListener(new java.util.EventObject(this)));
            return getControl(key);
        } finally {
            controls.clear();
            controls.putAll(kept);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.findView(pageId);
    }

    @Override
    public void showForm(FormShowParameter param) {
        Host.open(param, this);
    }

    private void show(String kind, String message) {
        messages.add(kind + ": " + message);
        Host.shown(getEntityId() + " " + kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    /**
     * The options are ignored here, though on the platform they choose the box's buttons; the
     * listener waits until takePendingConfirm takes it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        show("confirm", message);
        pendingConfirm = listener;
    }

    /**
     * The detail and the confirm type are dropped here, unlike the platform's confirm box, which
     * shows them.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The confirm box waiting for the user's answer, if any; answering it clears it. */
    public ConfirmCallBackListener takePendingConfirm() {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        return listener;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** A field of an entry row is recorded as "KEY[ROW]". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    /**
     * The button names are dropped too; the platform's box labels its buttons with them.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    /** The browser opens the URL: recorded as an action, as a download. */
    @Override
    public void openUrl(String url) {
        actions.add("openUrl " + url);
        Host.shown(getEntityId() + " openUrl: " + url);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /**
     * Does nothing here; the platform's updateView sends the whole form to the browser again.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        if (getControl(key) instanceof kd.bos.list.BillList) {
            // a list shown anew: its columns and rows are built again
            kd.bos.list.BillList list = getControl(key);
            list.getContext().getEntryEntityDtos().clear();
            list.refresh();
        }
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.invokeOperation(this, operateKey);
    }

    @Override
    public void activate() {
        Control target = parent == null ? null : parent.getControl(parameter.getOpenStyle().getTargetKey());
        if (target instanceof kd.bos.form.container.Tab) {
            ((kd.bos.form.container.Tab) target).setCurrentTab(getPageId());
            Host.shown(parent.getEntityId() + " activated: " + getEntityId() + " (" + getPageId() + ")");
        }
    }

    /** In one process the browser sees each view as it is: nothing waits to be sent. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    /** Whether the browser's events of a control reach customEvent: a custom control, one declared so, or a droppable one (its "drop"). */
    public boolean isCustomControl(String key) {
        return customControls.contains(key) || getControl(key) instanceof kd.bos.ext.form.control.CustomControl
                || (getControl(key) != null && getControl(key).isDroppable());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
                actions.add(args[0] + " " + args[1]);
                Host.shown(getEntityId() + " " + args[0] + ": " + args[1]);
                return null;
            });
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(this);
        }
        return null;
    }

    /**
     * The millis are ignored here, unlike the platform, where they set how long the tip stays.
     */
    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showMessage(String message, kd.bos.form.MessageTypes type, ConfirmCallBackListener listener) {
        show("message", message);
        pendingConfirm = listener;
    }

    @Override
    public void showMessage(String title, String message, kd.bos.form.MessageTypes type) {
        show("message", title + ": " + message);
    }

    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>(actions);
    }
}
