/*
 * Base plugin for forms tied to a model identified by the "dmmodelid" page-cache key. loadModelId
 * resolves the model from the form fields, then the page cache, then the form custom parameter,
 * then the user's saved selection. afterCreateNewData seeds the model field and cache, and a
 * change of the model field runs propertyChangedModelUse, which refreshes the page cache, the
 * thread cache, the cached permissions and the user memory. beforeF7Select filters the model
 * picker by business app type. The writeOpLog helpers record operation logs with the model number
 * as the first format parameter, and they swallow and log any error.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.common.util.SingleMemberF7Util;

/**
 * 全域调整插件基类
 * 
 */
public class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {

    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, AbstractBaseDMFormPlugin.class);

    protected static final String DMMODEL = "dmmodel";

   protected static final String FIDMMODEL = "fidmmodel";


    /**
     * Returns null when getDiscModelId gives no valid id; otherwise loads the model through
     * ModelStrategyEx and returns its info.
     */
    public ModelInfo getDMModel() {
        Long id = getDiscModelId();
        if (!LongUtil.isvalidLong(id)) {
            return null;
        }
        ModelStrategyEx modelStrategy = new ModelStrategyEx(id);

        return modelStrategy.getModel().getModelInfo();
    }

    public Long getSourceModelId() {
        Long id = getDiscModelId();
        if (!LongUtil.isvalidLong(id)) {
            // Gives 0 rather than an invalid id, so callers can test it with isvalidLong or turn
            // it into a string without a null check.
            return 0L;
        }
        return id;
    }

    /**
     * 重写父类方法 获取模型id
     * @return
     */
    @Override
    public Long loadModelId() {
        //独立模型
        if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")){
            // Sources are tried in this order: the "model" field, then "modelbd", then the page
            // cache, then the form custom parameter. A field value that is not a DynamicObject,
            // such as an empty field, falls through to the next source.
            Object model = getPlugin().getView().getModel().getValue("model");
            if(model instanceof DynamicObject){
                return ((DynamicObject)model).getLong("id");
            }
        }
        //平台模型
        if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("modelbd")){
            Object model = getPlugin().getView().getModel().getValue("modelbd");
            if(model instanceof DynamicObject){
                return ((DynamicObject)model).getLong("id");
            }
        }
        String modelId=getPlugin().getPageCache().get("dmmodelid");
        if(StringUtils.isEmpty(modelId)){
            // When the custom parameter is a Long such as 123, toString yields "123", which is
            // parsed below.
            modelId=getFormCustomParam("dmmodelid")==null? "" :getFormCustomParam("dmmodelid").toString();
        }
        if (StringUtils.isEmpty(modelId)||"0".equals(modelId)) {
            // An empty id or "0" means no model was passed in, so the user's own selection is
            // used.
            return getUserSelect();
        } else {
            // A non-numeric cached or passed value such as "abc" makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(modelId);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long dmModelId = getDiscModelId();
        if (LongUtil.isvalidLong(dmModelId)) {
            String modelSign = getModelSign();
            if (StringUtils.isNotEmpty(modelSign)) {
                //视图不一定含有此字段
                if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey(modelSign)) {
                    // getModelSign returns "" in this class, so the field is only set when a
                    // subclass names a model field that the entity really has.
                    this.getModel().setValue(modelSign, Long.valueOf(dmModelId));
                }
            }

            // Caching the id lets propertyChangedModelUse tell whether the model changed, and lets
            // loadModelId fall back to it.
            getPageCache().put("dmmodelid", String.valueOf(dmModelId));
        }
    }

    @Override
    public boolean isFIDM() {
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (Objects.equals(getModelSign(), key)) {
            // An empty dimension-key list is passed, so only the model-level caches are refreshed.
            propertyChangedModelUse(Collections.emptyList());
        }
    }

    @Override
    public String getCurModelNumber() {
        long modelId = getModelId();
        // A model id of 0 means no model is selected, so an empty number is returned instead of
        // loading a model.
        if(modelId == 0){
            return "";
        }
        ModelStrategyEx modelStrategy = new ModelStrategyEx(Long.valueOf(modelId));
        return modelStrategy.getModel().getModelInfo().getNumber();
    }

    //从表单自定义参数获取业务模型id
    protected Long getBizModelId() {
        // The cast returns null when the parameter is absent, and throws ClassCastException if it
        // was stored as anything other than a Long.
        return (Long) this.getFormCustomParam("bizModelId");
    }


    @Override
    public void checkPerm(String opkey) {
        // A null result means the operation needs no permission; otherwise perm[0] and perm[1] are
        // passed on as the permission pair.
        String[] perm = getPerm(opkey, getPermEntityId());
        if (perm == null) {
            return;
        }
        // The app type defaults to FIDM and switches to FAR only when isFAR is true.
        String appType = ApplicationTypeEnum.FIDM.appnum;
        if (this.isFAR()) {
            appType = ApplicationTypeEnum.FAR.appnum;
        }
        doCheckPermission(perm[0], perm[1], this.getDiscModelId(), appType);
    }


    @Override
    public boolean isCurModelAdmin(Long modelId) {
        // Admin status is decided by the FIDM model-admin check for the current business app.
        return MemberPermHelper.isFidmModelAdmin(modelId, this.getBizAppId());
    }

    protected String checkModulePerm() {
        String msg = "";
        // Returns the marker "readonly" only when the custom parameter is exactly the string
        // "true"; any other value gives "".
        String isModuleOnlyRead = (String) getView().getFormShowParameter().getCustomParam("isModelOnlyRead");
        if ("true".equals(isModuleOnlyRead)) {
            msg = "readonly";
        }
        return msg;
    }

    public String checkAnalysisTemplatePerm() {
        String perm = (String) getView().getFormShowParameter().getCustomParam("template");
        String msg = "";
        if ("true".equals(perm)) {
            // Gives a localized read-only message when the "template" parameter is "true"; an
            // empty result means saving is allowed.
            msg = ResManager.loadKDString("当前分析看板为只读权限，无法保存。", "AbstractBaseDMFormPlugin_1", "epm-far-formplugin",
                    new Object[0]);
        }
        return msg;
    }


    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        String dmmodelId = SingleMemberF7Util.getF7SelectId(this.getView(), this.getModelSign());
        // 未选中模型时恢复为缓存中的模型，保持数据一致性
        if (dmmodelId == null) {
            // When nothing is selected, the field is reset to the cached model so the form and the
            // cache stay in step.
            this.getModel().setValue(this.getModelSign(), getPageCache().get("dmmodelid"));
        } else {
            //先判断当前模型是否已切换
            if(dmmodelId.equals( getPageCache().get("dmmodelid"))){
                //模型未切换时不做处理
                return;
            }
            // The new model id is put in the thread cache under the user-memory key, so later code
            // in the same request sees the switch.
            ThreadCache.put(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY, LongUtil.toLong(dmmodelId));
            getPageCache().put("dmmodelid", dmmodelId);

            Long sourceModelId = getSourceModelId();
            if (LongUtil.isvalidLong(sourceModelId)) {
                // KEY_MODEL_ID is only written when the disc model id is valid, so a 0 result
                // leaves the earlier entry in place.
                getPageCache().put("KEY_MODEL_ID", sourceModelId.toString());
            }
            getPageCache().put("dmmodelid", dmmodelId);
            // Caches the permissions for the newly selected model under the current application
            // type.
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(dmmodelId),
                    getApplicationType());

            ApplicationTypeEnum applicationTypeEnum = this.getApplicationType();
            String appSign = applicationTypeEnum.getOIndex();
            // Stores the selection per user and app sign, keyed by the app type's OIndex.
            UserMemoryUtil.saveUserMemory(getUserId(), LongUtil.toLong(dmmodelId), appSign);
        }

    }

    @Override
    public String getModelSign() {
        // With an empty sign, beforeF7Select returns at once and afterCreateNewData sets no field
        // until a subclass overrides this.
        return "";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        if (!((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())) {
            return;
        }

        if (StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // 増加模型业务判断
            String bizAppId = this.getBizAppId();// 业务应用标识
            // CM business apps get the default model filter; any other app, or an empty app id,
            // gets the model filter from getDmModelFilter.
            if (StringUtils.isNotEmpty(bizAppId)
                    && ApplicationTypeEnum.CM == ApplicationTypeEnum.getEnumByNumber(bizAppId)) {
                // 默认模型过滤
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            } else {
                // 全域模型过滤
                qFilterList.addAll(ModelUtil.getDmModelFilter(this.getView()));
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 写操作日志
     *
     * @param category
     * @param opName
     * @param result
     * @param formId
     * @param params
     */
    protected void writeOpLog(OperationCategory category,
                              OperationName opName,
                              OperationResult result,
                              String formId,
                              Object... params){
        try{
            // No log is written when the model cannot be found. Any exception is only logged, so a
            // logging failure never breaks the calling operation.
            ModelInfo model = ModelAdapter.getModelInfo(this.getDMModelId(),false);
            if(Objects.isNull(model)){
                return;
            }
            // The model number comes first, followed by the caller's params; for example, model
            // "M01" and params ("rpt1") would give format params beginning "M01", "rpt1".
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(category)
                    .buildOpName(opName)
                    .buildFormNumber(formId)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{model.getNumber()})
                    .appendFormatParams(params)
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

    /**
     * 写操作日志
     *
     * @param category
     * @param opName
     * @param result
     * @param formId
     * @param modelId
     * @param params
     */
    protected void writeOpLog(OperationCategory category,
                              OperationName opName,
                              OperationResult result,
                              String formId,
                              Long modelId,
                              Object... params){
        try{
            // Same as the overload above, but for an explicit model id instead of getDMModelId.
            ModelInfo model = ModelAdapter.getModelInfo(modelId,false);
            if(Objects.isNull(model)){
                return;
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(category)
                    .buildOpName(opName)
                    .buildFormNumber(formId)
                    .buildAppId(this.getView())
                    .buildFormatParams(new Object[]{model.getNumber()})
                    .appendFormatParams(params)
                    .buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

    /**
     * 批量写操作日志
     *
     * @param category
     * @param opName
     * @param result
     * @param formId
     * @param appendParamsList
     */
    protected void batchWriteOpLogOrigin(OperationCategory category,
                                         OperationName opName,
                                         OperationResult result,
                                         String formId,
                                         List<Object[]> appendParamsList){
        try{
            ModelInfo model = ModelAdapter.getModelInfo(this.getDMModelId(),false);
            if(model == null){
                return;
            }
            // The log parameter is sized to the number of entries; an empty list still reaches
            // batchWriteOperationLog, with no entries added.
            AnalysisOpLogParam logParam = new AnalysisOpLogParam(appendParamsList.size())
                    .buildOpCategory(category)
                    .buildOpName(opName)
                    .buildFormNumber(formId)
                    .buildAppId(this.getView())
                    .buildOpResult(result);

            for (Object[] appendParams : appendParamsList) {
                // Each entry's array has the model number at index 0 and the params copied from
                // index 1. For example, {"a","b"} becomes ["M01","a","b",null].
                Object[] array = new Object[2 + appendParams.length];
                array[0] = model.getNumber();
                System.arraycopy(appendParams,0,array,1,appendParams.length);
                logParam.buildBatchFormatParams(array);
            }
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            log.error("fidm log error", ex);
        }
    }

    /**
     * 获取当前应用类型
     *
     * @return
     */
    protected ApplicationTypeEnum getAppType(){
        String bizAppId = this.getView().getFormShowParameter().getAppId();
        // An empty app id is treated as FAR; otherwise the enum is looked up by the app id as its
        // number.
        return kd.bos.dataentity.utils.StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR
                : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }
}
