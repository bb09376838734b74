/*
 * Base for form plug-ins. It supplies the entity and app ids that IOperationLog needs and routes
 * operation logs through BcmBasePluginUtil. A permission check looks up the permission item bound
 * to an operation and checks it against the current model and app. Data is returned to the parent
 * view either as a plain value or in serialized form.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.List;

import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.formplugin.common.log.IOperationLog;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;

/**
 * 表单插件基类：打开检查、模型、权限检查与操作日志
 */
public class AbstractBaseFormPlugin extends AbstractBaseBasicPlugIn implements IOperationLog {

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

    /**
     * 当前模型编码，无模型时为空
     */
    public String getCurModelNumber() {
        ModelInfo model = ModelAdapter.getModelInfo(getModelId(), false);
        // An empty string, not null, is returned when no model is found.
        return model == null ? "" : model.getNumber();
    }

    /**
     * 权限检查实体，默认为当前表单
     */
    public String getPermEntityId() {
        return this.getView().getEntityId();
    }

    /**
     * 操作对应的权限项：{实体, 权限项}，操作未绑定权限项时为 null
     */
    public String[] getPerm(String opkey, String entityId) {
        return BcmBasePluginUtil.getPerm(opkey, entityId);
    }

    public void checkPerm(String opkey) {
        // The entity comes from getPermEntityId, so a subclass that overrides it redirects every
        // single-argument check.
        checkPerm(opkey, getPermEntityId());
    }

    public void checkPerm(String opkey, String entityId) {
        String[] perm = getPerm(opkey, entityId);
        // An operation without a bound permission item is allowed without any check.
        if (perm == null) {
            return;
        }
        doCheckPermission(perm[0], perm[1], getModelId(), getBizAppId());
    }

    /**
     * 返回数据给父页面
     * (a text, number or flag goes as it is; an object goes serialized, as the parents read it back with deSerializedBytes)
     */
    public void returnDataToParent(Object data) {
        // Null counts as plain and is passed through unchanged.
        boolean plain = data == null || data instanceof String || data instanceof Number || data instanceof Boolean;
        this.getView().returnDataToParent(plain ? data : toByteSerialized(data));
    }

    /**
     * 模型字段切换后的处理，由子类实现
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
    }
}
