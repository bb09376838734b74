/*
 * Base for disclosure-model list plug-ins. It keeps the current model id in the page cache under
 * "dmmodelid", writes it into the model field on new data, and compares it against the field on
 * each change. Choosing a different model updates the thread cache, both page-cache keys, the
 * model permission cache and the user's remembered model. Permission checks and operation logs
 * then work against that current disclosure model.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.common.util.SingleMemberF7Util;

/**
 * 披露体系列表插件基类：当前体系的记忆与切换
 */
public class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {

    @Override
    public Long loadModelId() {
        // The model comes from the user's remembered selection.
        return getUserSelect();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Nothing is written unless the id passes isvalidLong.
        long dmModelId = getDiscModelId();
        if (LongUtil.isvalidLong(dmModelId)) {
            // The field is set only when the entity really has a property named by getModelSign,
            // so lists without a model field are left alone.
            if (getModel().getDataEntityType().getProperties().containsKey(getModelSign())) {
                getModel().setValue(getModelSign(), dmModelId);
            }
            // This cached id is the baseline that propertyChanged compares against and falls back
            // to.
            getPageCache().put("dmmodelid", String.valueOf(dmModelId));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changes to any field other than the model field are ignored.
        if (!Objects.equals(getModelSign(), e.getProperty().getName())) {
            return;
        }
        String dmmodelId = SingleMemberF7Util.getF7SelectId(getView(), getModelSign());
        // 未选中体系时恢复为缓存中的体系
        if (dmmodelId == null) {
            // Clearing the field puts the cached id back.
            getModel().setValue(getModelSign(), getPageCache().get("dmmodelid"));
        } else if (!dmmodelId.equals(getPageCache().get("dmmodelid"))) {
            // The thread cache is written first so that code later in this request sees the new
            // model. Picking the same model again skips every save in this branch.
            ThreadCache.put(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY, LongUtil.toLong(dmmodelId));
            getPageCache().put("dmmodelid", dmmodelId);
            getPageCache().put("KEY_MODEL_ID", dmmodelId);
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(dmmodelId), getApplicationType());
            // Remembers the choice for this user and application type, using the type's OIndex.
            UserMemoryUtil.saveUserMemory(getUserId(), LongUtil.toLong(dmmodelId), getApplicationType().getOIndex());
        }
    }

    /**
     * 当前体系的类型
     */
    protected DisModelTypeEnum getDisModelType() {
        // A missing model passes null to getEnumByType.
        ModelInfo model = ModelAdapter.getModelInfo(getDMModelId(), false);
        return DisModelTypeEnum.getEnumByType(model == null ? null : model.getModelType());
    }

    @Override
    protected List<QFilter> getModelF7Filter() {
        return ModelUtil.getDmModelFilter(this.getView());
    }

    @Override
    public void checkPerm(String opkey) {
        // A null result means the operation has no permission item, so nothing is checked.
        String[] perm = BcmBasePluginUtil.getPerm(opkey, getPermEntityId());
        if (perm != null) {
            // The application number is FAR when isFAR holds and FIDM otherwise, and the check
            // uses the disclosure model id, not getModelId.
            String appType = this.isFAR() ? ApplicationTypeEnum.FAR.appnum : ApplicationTypeEnum.FIDM.appnum;
            doCheckPermission(perm[0], perm[1], this.getDiscModelId(), appType);
        }
    }

    /**
     * 写操作日志，体系编码为第一个参数
     */
    protected void writeOpLog(OperationCategory category, OperationName opName, OperationResult result,
                              String formId, Object... params) {
        try {
            ModelInfo model = ModelAdapter.getModelInfo(this.getDMModelId(), false);
            if (model != null) {
                // The model number is always the first format parameter, followed by the caller's
                // params. For model "M01" with params ("A"), the result is [M01, A]. Nothing is
                // logged when the model can't be found.
                AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(category)
                        .buildOpName(opName).buildFormNumber(formId).buildAppId(this.getView())
                        .buildFormatParams(new Object[]{model.getNumber()}).appendFormatParams(params).buildOpResult(result));
            }
        } catch (Exception ex) {
            // Any exception while logging is only recorded here, so a logging failure doesn't
            // break the operation it describes.
            log.error("fidm log error", ex);
        }
    }
}
