/*
 * Drives an analysis design page in AI mode, adding AI handling on top of the ordinary designer.
 * When the page is created, and again before the AI button opens the side bar, it looks up the
 * vector model of the current model and caches its vector id under the page-cache key reid. Custom
 * events from the Vue front end for item refresh, drill, joint data search and AI interpretation
 * go to handlers here. Each handler parses the JSON arguments, calls the analysis or GPT services,
 * and pushes its result back through SendToVue. Any other event falls through to the parent
 * designer.
 */
package kd.epm.far.formplugin.faranalysis.ai.intelligent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.mutex.MutexServiceHelper;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.FarGPTService;
import kd.epm.far.formplugin.faranalysis.ai.TaskServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.vector.dto.VectorModelDto;
import kd.epm.far.formplugin.faranalysis.ai.vector.service.VectorGptServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class AiDashBordPlugin extends AnalysisDesignPlugin {

    /**
     * Process number used for the side bar when the page's taskid field is empty.
     */
    private final static String taskId = "process-24101652AE51F8";
    private static final String BTN_AI = "btn_ai";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model that is not vectorized only produces a tip here, so the page still opens.
        try {
            initData();
        } catch (KDBizException ex) {
            getView().showTipNotification(ex.getMessage());
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // Exceptions from any handler, the parent's included, are only logged. No notification is
        // shown to the user from here.
        try {
            if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESH.toString())) {
                evItemRefresh(eventArgs);
            } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DRILL.toString())) {
                evAiItemDrill(eventName, eventArgs);
            } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATA_JOINT_SEARCH.toString())) {
                openAiDataJoin(eventArgs);
            } else if (eventName.equals(AnalysisDesignConstants.CallBackType.DATA_ITEM_AI_COSMIC.toString())) {
                startAiCosmic(eventArgs);
            } else {
                super.customEvent(evt);
            }
        } catch (Exception ex) {
            AbstractBaseFormPlugin.log.error(ex);
        }
    }

    private void evAiItemDrill(String eventName, String eventArgs) {
        // A null result means there is nothing to drill into. In that case a tip is shown instead
        // of sending anything to the front end.
        JSONObject jsonObject = VueServiceHelper.evAiItemNewDrilling(getDmModelId(), eventArgs, eventName);
        if (jsonObject != null) {
            SendToVue(jsonObject);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无数据进行钻取。", "AiDashBordPlugin_3", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only btn_ai is handled here. Other items were already passed to the parent's itemClick
        // above.
        switch (itemKey) {
            case BTN_AI:
                openTask();
                break;
            default:
        }
    }

    /**
     * Every failure, a lookup exception as well as a missing model, is rethrown as the same
     * not-vectorized error. Callers therefore see one message for both cases.
     */
    public void initData() {
        Long dmModelId = getDmModelId();
        try {
            VectorModelDto vectorModelDto = VectorGptServiceHelper.getVcModelDtoByModelId(dmModelId);
            if (vectorModelDto == null) {
                throw new KDBizException(ResManager.loadKDString("该体系模型暂未向量化。", "AiDashBordPlugin_1", "epm-far-formplugin", new Object[0]));
            }
            Long vectorId = vectorModelDto.getVectorId();
            this.getView().getPageCache().put("reid", String.valueOf(vectorId));
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("该体系模型暂未向量化。", "AiDashBordPlugin_1", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * An exception from initData leaves this method at once, before any task number is chosen or
     * the side bar is touched.
     */
    public void openTask() {
        // 执行初始化操作
        initData();
        // 拿到任务id
        Object taskIdPage = this.getModel().getValue("taskid");
        // A non-empty taskid on the page model wins. Otherwise the fixed process number is used.
        String td = taskId;
        if (taskIdPage != null && !StringUtils.isEmpty(taskIdPage.toString())) {
            td = taskIdPage.toString();
        }
        // Any side bar failure, such as an unknown process number, is shown as an
        // unsupported-environment tip.
        try {
            TaskServiceHelper.sideBarInit(this.getView(), td);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("当前环境暂不支持GPT场景，请联系管理员。", "AiDashBordPlugin_2", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    protected void dataInit() {
        try {
            Object result = AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), false);
            // Lock info is read for the current template under far_analysisdesign. The singleton
            // wrapping it is never empty, so isOpenedPage is set whenever this map is non-null.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(getCurrTmpId(), "far_analysisdesign", "ANALYSIS_DESIGN");
            //锁住
            if (Objects.nonNull(lockInfo) && CollectionUtils.isNotEmpty(Collections.singleton(lockInfo))) {
                ((JSONObject) result).put("isOpenedPage", true);
            }
            // 标识为AI页面
            ((JSONObject) result).put("isAiPage", true);
            // Every result sent from this page carries isAiPage, which marks it apart from the
            // ordinary designer's data.
            SendToVue(result);
        } catch (Exception ex) {
            // Any failure while loading or flagging goes to dataError, and nothing is sent.
            dataError(ex);
        }
    }

    /**
     * 预览 设计数据集
     */
    @Override
    public void previewDesign(Long dmModelId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray dimList = queryConfig.getJSONArray("dimList");
        // Only an explicitly empty dimList takes the non-serialized preview. A missing dimList
        // goes down the serialized path just like a non-empty one.
        if (Objects.nonNull(dimList) && dimList.size() == 0) {
            // 未选择维度
            previewWithNoDeSerialized(eventArgs, false);
        } else {
            //有维度，走序列化
            String previewResult = AnalysisServiceHelper.getPreviwResult(jsonObject, false, eventArgs);
            // A non-empty preview result goes back as serialized bytes. Otherwise
            // far_preview_config opens as a modal form with the model id, the raw event arguments
            // and the chapter id. Its close callback uses the same form id as its key.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(previewResult)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("modelId", dmModelId);
                params.put("previewData", eventArgs);
                params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
                params.put("chapterId", jsonObject.get("chapterId"));
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_preview_config");
                formShowParameter.setCustomParams(params);
                formShowParameter.setParentPageId(this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "far_preview_config");
                formShowParameter.setCloseCallBack(closeCallBack);

                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    protected void evItemRefresh(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        // formula_ai holds the item's dataset expression. It is turned into a DatasetDto on the
        // current model and then calculated.
        String ex = itemObject.getJSONObject("dataset").getString("formula_ai");

        DatasetDto datasetDto = VueServiceHelper.getRequestDatasetDto(getDmModelId(), ex);
        JSONObject itemResult = AnalysisServiceHelper.moduleAiCalcute(eventArgs, datasetDto, null);

        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);
        // The calculated item is wrapped as a refresh result tagged with the request's primaryKey
        // before it is sent.
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    protected void openAiDataJoin(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        String ex = itemObject.getJSONObject("dataset").getString("formula_ai");
        // The item's expression is widened to cover every dimension of the model (see
        // getAllDimExpression) before the dataset is built.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getDmModelId());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        String joinExpression = getAllDimExpression(ex, dimList);
        DatasetDto datasetDto = VueServiceHelper.getRequestDatasetDto(getDmModelId(), joinExpression);
        // Grouping is cleared before the DTO is serialized into the preview form's parameters.
        datasetDto.setGroupBy(null);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_previewds_inh");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("datasetDto", SerializationUtils.toJsonString(datasetDto));
        // A null getDiscmodelId is passed as an empty string.
        fsp.setCustomParam("dmmodelid", Objects.isNull(datasetDto.getDiscmodelId())? "" : datasetDto.getDiscmodelId().toString());
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ""));
        getView().showForm(fsp);
    }

    /**
     * Sends the item's data object as JSON text to the chat prompt and writes the answer into the
     * item's ai field, with the current time appended. The whole request is then returned to the
     * front end. A KDBizException puts its message in that field, and any other exception puts its
     * toString there. With no item, nothing is sent. With no data, ai is set to an empty string
     * and the request is still sent.
     */
    protected void startAiCosmic(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        String res = "";
        if (itemObject != null) {
            JSONObject data = itemObject.getJSONObject("data");
            if (data != null) {
                try {
                    res = FarGPTService.invokeGptText(data.toJSONString(), null);
                    res += TimeServiceHelper.now().toString();
                } catch (KDBizException e) {
                    res = e.getMessage();
                } catch (Exception e) {
                    res = e.toString();
                }
            }
            itemObject.put("ai", res);
            Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_AI_COSMIC, jsonObject, jsonObject.getString("primaryKey"));
            SendToVue(result);
        }
    }


    /**
     * Rebuilds the expression with one shortNumber.member entry per model dimension, in dimList
     * order. Members come from ex, and dimensions not mentioned in ex get $All. For example, ex
     * "Entity.E1,Account.A1" with dimensions Entity, Account, Period gives
     * "Entity.E1,Account.A1,Period.$All".
     */
    public String getAllDimExpression(String ex, List<DimensionInfo> dimList) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> oldEx = new HashMap<>(12);
        if (StringUtils.isNotEmpty(ex)) {
            String[] split = ex.split(",");
            for (String s : split) {
                // The split stops at the first dot, so "Account.A.1" maps Account to "A.1".
                // Entries without a dot are dropped, and a repeated dimension keeps its last
                // member.
                String[] split1 = s.split("\\.", 2);
                if (split1.length >= 2) {
                    oldEx.put(split1[0], split1[1]);
                }
            }
        }
        // Dimensions that appear in ex but are not in dimList do not reach the result.
        for (DimensionInfo dim : dimList) {
            String shortNumber = dim.getShortNumber();
            if (sb.length() > 0) {
                sb.append(",");
            }
            if (oldEx.get(shortNumber) != null) {
                sb.append(shortNumber).append(".").append(oldEx.get(shortNumber));
            } else {
                sb.append(shortNumber).append(".").append("$All");
            }
        }
        return sb.toString();
    }

}
