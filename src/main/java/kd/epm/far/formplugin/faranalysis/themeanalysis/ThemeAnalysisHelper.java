/*
 * Opens the publish form for an analysis template as a modal dialog. It first checks that the
 * template is enabled, then builds the board's initial data: for EMR through the template's
 * business model, otherwise through the analysis model, where any component with a non-empty
 * dataset that lacks an id is rejected. The data and template details are passed as custom
 * parameters that ThemeAnalysisBoardPlugin reads, and the close callback reports back to the
 * calling plugin.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisHelpers;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisServiceHelper;

public class ThemeAnalysisHelper {

    public static void openAdd(AbstractFormPlugin plugin, Long dmModelId, Long templateId) {

        //校验分析模板数据
        QFBuilder templateBuilder = new QFBuilder();
        templateBuilder.add(new QFilter("model", "=", dmModelId));
        templateBuilder.add(new QFilter("id", "=", templateId));
        // The template must exist in this model; a missing row would make the status check fail.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status,number,name", templateBuilder.toArray());
        if (!template.getBoolean("status")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选中的数据已被禁用，请重新选择。", "ThemeAnalysisHelper_1", "epm-far-formplugin"));
            return;
        }

        ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        Long modelId = dmmodel.getModelId();
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        ApplicationTypeEnum sign = ModelUtil.queryApp(plugin.getView());
        Map<String, Object> dataInit;
        Long bizModelId = 0L;
        // EMR takes the business model id from the template and keeps it for the form parameter
        // below.
        if (ApplicationTypeEnum.EMR == sign) {
            bizModelId = BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateId);
            dataInit = BizModelAnalysisServiceHelper.getDataInit(dmModelId, bizModelId, chapterId, false);
        } else {
            dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);
            List<JSONObject> itemList = (List<JSONObject>) dataInit.get("itemList");
            // A dataset object that has content but no id stops publishing; an empty dataset
            // object or one with no dataset key passes, for example {} is accepted while
            // {"name":"x"} throws.
            for (Object o : itemList) {
                JSONObject item = (JSONObject) o;
                JSONObject dataSet = item.getJSONObject("dataset");
                if (Objects.nonNull(dataSet) && !dataSet.isEmpty() && StringUtils.isEmpty(dataSet.getString("id"))) {
                    throw new KDBizException(ResManager.loadKDString("当前看板存在没有选择数据集的组件，请先编辑再发布。", "ThemeAnalysisHelper_2", "epm-far-formplugin"));
                }
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (ApplicationTypeEnum.EMR == sign) {
            formShowParameter.setFormId("far_themeanalysiboard_emr");// 设置FormID
            formShowParameter.setCustomParam("bizModelId", bizModelId);
        } else {
            formShowParameter.setFormId("far_themeanalysisboard");// 设置FormID
        }

        // The model id may later come back as an Integer or a Long, and getDmModelId in the board
        // plugin accepts both.
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        // The serialized data has to contain queryConfig, since the board plugin parses
        // queryConfig.dimList from it on creation.
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);
        formShowParameter.setCustomParam("key_temp_name", template.getString("name"));
        formShowParameter.setCustomParam("key_temp_number", template.getString("number"));
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);// 指定弹出方式
        // The close callback uses the key far_themeanalysisboard for both app types, so the
        // calling plugin receives the returned board id under that key.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_themeanalysisboard"));

        plugin.getView().showForm(formShowParameter);
    }
}
