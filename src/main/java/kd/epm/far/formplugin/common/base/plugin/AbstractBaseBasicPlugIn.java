/*
 * Base plugin for basic-data forms that hooks the form lifecycle. initialize runs bcmInit and then
 * stores the current app id in the thread cache. preOpenForm runs the access check first and
 * cancels opening on any exception; only after it passes does it run bcmPreOpen, or grant the
 * right outright for EPM apps. The F7 selector on the field keyed by getModelSign ("model" unless
 * a subclass overrides it) is registered in registerListener. That selector then gets the model
 * filter appended in beforeF7Select.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ThreadCacheUtil;
import kd.epm.far.formplugin.common.base.BCMBaseFunction;
import kd.epm.far.formplugin.common.base.IFarCheckAccessFunction;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.ModelUtil;

public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn
        implements BeforeF7SelectListener, BCMBaseFunction, IFarCheckAccessFunction {

    protected static WatchLogger log = BcmLogFactory
            .getWatchLogInstance(true, AbstractBaseBasicPlugIn.class);


    @Override
    public void registerListener(EventObject e) {

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(this.getModelSign());
        // A form with no control under the model key gets no F7 listener, so beforeF7Select is
        // never called for it.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void initialize() {
        super.initialize();

        bcmInit();
        // 设置当前应用
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }


    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 强制进行权限检查，失败时记录日志并取消打开
        try {
            // The check must run before super.preOpenForm and bcmPreOpen, so a failed check stops
            // all later opening logic.
            this.preOpenFormCheckAccess(e);
        } catch (Exception ex) {
            log.error("AbstractBaseBasicPlugIn preOpenFormCheckAccess fail", ex);
            // Any exception, not only a denied right, cancels the open; returning here skips both
            // super.preOpenForm and the right-granting branch.
            e.setCancel(true);
            return;
        }
        super.preOpenForm(e);
        // 非EPM应用做默认检查，EPM应用直接赋予功能权限
        if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
            bcmPreOpen(e);
        } else {
            FormShowParameter fs = (FormShowParameter) e.getSource();
            // EPM forms skip bcmPreOpen and get hasRight set to true directly on the show
            // parameter that is the event source.
            fs.setHasRight(true);
        }
    }

    /**
     * Overridden by subclasses to name a different model field; registerListener and
     * beforeF7Select both key off this value.
     */
    public String getModelSign() {
        return "model";
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Events from any other F7 field on the form are ignored, so only the model selector is
        // filtered.
        if (!((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())) {
            return;
        }

        if (StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The control's existing filters are kept and the model filter is added after them, so
            // both restrict the list.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // 默认模型过滤
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));

            // Replaces the list filter on the F7 show parameter with the combined filters.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Forms that implement DynamicPage build their entity type through getBcmEntityType
        // instead of the platform default.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
