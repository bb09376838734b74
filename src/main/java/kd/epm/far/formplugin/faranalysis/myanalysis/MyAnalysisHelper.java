/*
 * Opens the modal publish dialog for an analysis board. It first checks that the board belongs to
 * the model and is enabled. It then gathers the board's default chapter content through the
 * analysis service and passes that content as JSON, along with the model, board id, name and
 * number, as custom parameters. The dialog's result returns through the calling plugin's close
 * callback.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * Publishes an analysis board to My Analysis: the publish dialog far_myanalysis (the board's
 * content and parameters), whose saved id comes back under the callback "far_myanalysis".
 */
public class MyAnalysisHelper {

    public static void openAdd(AbstractFormPlugin plugin, Long dmModelId, Long templateId) {
        // Filtering by both model and id means a board of another model counts as missing and gets
        // the same disabled notice.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status,number,name",
                new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("id", "=", templateId)});
        if (template == null || !template.getBoolean("status")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选中的数据已被禁用，请重新选择。", "ThemeAnalysisHelper_1", "epm-far-formplugin"));
            return;
        }
        // dmModelId is the disclosure model. The model id read from its model info is what
        // getDataInit takes alongside it.
        Long modelId = new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelId();
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_myanalysis");
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        // Serialized here and read back as a string by the publish plugin, which parses
        // queryConfig.dimList from it to build default parameters.
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);
        formShowParameter.setCustomParam("key_temp_name", template.getString("name"));
        formShowParameter.setCustomParam("key_temp_number", template.getString("number"));
        // The parent page id and the close callback route the dialog's returnDataToParent value
        // back to plugin.
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_myanalysis"));
        plugin.getView().showForm(formShowParameter);
    }
}
