package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Host stand-in: the base of a form plug-in. The host calls these event methods in the platform's
 * order (see kd.bos.host.Host); each does nothing here.
 */
public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener, IFormPlugin, kd.bos.form.events.HyperLinkClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The plug-in's class name, by which a close callback may name it. */
    public String getPluginName() {
        return getClass().getName();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    /** The form is about to close (see kd.bos.host.Host#close); a cancel keeps it open. */
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
    }

    /** The user deletes entry rows (see kd.bos.host.Host#deleteEntryRows); a cancel keeps them. */
    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) {
    }

    /** An event of a custom control (see kd.bos.host.Host#customEvent). */
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    /** A button is about to be clicked (see kd.bos.host.Host#click); a cancel stops the click. */
    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent evt) {
    }

    /** A hyperlink of a grid the plug-in listens to was clicked. */
    @Override
    public void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent e) {
    }

    /** The page is released after it closed (see kd.bos.host.Host#close). */
    public void pageRelease(EventObject e) {
    }
}
