/*
 * Base for list plug-ins. It ties each list lifecycle event to a shared BCM step (bcmInit,
 * bcmPreOpen, getBcmEntityType, getBcmControl, bcmProChange) and records the current app id per
 * request. It checks access before the list opens and narrows the model F7 with model filters. It
 * also provides the entity and app ids used for operation logs and permission checks. The model
 * field key comes from getModelSign, "model" by default, and both registerListener and
 * beforeF7Select depend on it.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ThreadCacheUtil;
import kd.epm.far.formplugin.common.base.BCMBaseFunction;
import kd.epm.far.formplugin.common.base.IFarCheckAccessFunction;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.log.IOperationLog;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;

/**
 * 列表插件基类：打开检查、模型过滤、权限检查与操作日志
 */
public class AbstractBaseListPlugin extends AbstractListPlugin
        implements BeforeF7SelectListener, BCMBaseFunction, IFarCheckAccessFunction, IOperationLog {

    /**
     * One logger is shared by this class and every subclass.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // bcmInit runs before the app id is cached, and both run on every initialize.
        bcmInit();
        // 设置当前应用
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // An empty model sign skips the control lookup, and a form without that control gets no F7
        // listener.
        BasedataEdit basedataEdit = StringUtils.isEmpty(this.getModelSign()) ? null : this.getControl(this.getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // If the access check throws, opening is cancelled and the rest is skipped, including
        // super.preOpenForm and bcmPreOpen.
        try {
            this.preOpenFormCheckAccess(e);
        } catch (Exception ex) {
            log.error("AbstractBaseListPlugin preOpenFormCheckAccess fail", ex);
            e.setCancel(true);
            return;
        }
        super.preOpenForm(e);
        // 非EPM应用做默认检查，EPM应用直接赋予功能权限
        if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
            bcmPreOpen(e);
        } else {
            ((FormShowParameter) e.getSource()).setHasRight(true);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Pages that implement DynamicPage build their entity type through getBcmEntityType
        // instead of the list default.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        getBcmControl(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        bcmProChange(e);
    }

    public String getModelSign() {
        return "model";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the model field's F7 is filtered; events from other base-data fields return
        // untouched.
        if (!((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
        // The control's own filters are kept and the model filters are appended; a null list
        // starts empty.
        qFilterList = qFilterList == null ? new ArrayList<>() : qFilterList;
        qFilterList.addAll(getModelF7Filter());
        // The combined list becomes the F7 list filter, with null as the second argument.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * 模型选择过滤
     */
    protected List<QFilter> getModelF7Filter() {
        // Subclasses override this to filter differently, as the disclosure-model list does.
        return ModelUtil.getModelFilter(this.getView());
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getView().getEntityId();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String logType, String content) {
        BcmBasePluginUtil.writeLog(this.getView(), logType, content);
    }

    public ApplicationTypeEnum queryApp() {
        return ModelUtil.queryApp(this.getView());
    }

    /**
     * 权限检查实体，默认为当前表单
     */
    public String getPermEntityId() {
        return this.getView().getEntityId();
    }

    public void checkPerm(String opkey) {
        // Same rule as the form base: an operation without a permission item is not checked.
        // Otherwise the check uses getModelId and the form's app id.
        String[] perm = BcmBasePluginUtil.getPerm(opkey, getPermEntityId());
        if (perm != null) {
            doCheckPermission(perm[0], perm[1], getModelId(), getBizAppId());
        }
    }
}
