/*
 * Base plugin for a functional-permission form, where a user is picked and permissions are set per
 * organization. On initialize it registers itself for four things: row clicks on the orglist grid,
 * tbmain toolbar items, the btn_addnode button, and the F7 picker of the user field. Before the
 * form opens it passes a model scope string from ModelPermCommon to the form. Choosing a user
 * other than the current one enables the save item.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public abstract class CommonFunPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    protected static final String ORG_LIST = "orglist";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid eg = this.getControl(ORG_LIST);
        eg.addRowClickListener(this);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("btn_addnode");
        BasedataEdit user = getControl("user");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        String entity = e.getFormShowParameter().getFormId();
        // The scope is looked up from the app id and form id of the form being opened, and is
        // passed on as the FormShowParam_dimensionObjIds custom parameter.
        String sb = ModelPermCommon.getModelScop(appId, entity);
        e.getFormShowParameter().getCustomParams().put("FormShowParam_dimensionObjIds", sb);
        e.setCancel(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("user".equals(e.getProperty().getName())) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user != null) {
                long uid = user.getLong("id");
                // Save is enabled only when the chosen user differs from the current one. Choosing
                // oneself or clearing the field leaves the save item in whatever state it already
                // had.
                if (uid != getUserId()) {
                    this.getView().setEnable(true, "baritem_save");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Every F7 selection on the user field opens its picker with setHasRight(true).
        event.getFormShowParameter().setHasRight(true);
    }

}
