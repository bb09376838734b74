package kd.epm.far.business.fidm.design;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;

/**
 * Opens the document pages of the editor the configuration chooses (web editor or WPS plug-in) in
 * a new tab: the template designer, the report editor and viewer, the preview. They take the model
 * ("KEY_MODEL_ID") and the template ("templateId") or report ("reportId").
 */
public class DisclosurePageJumpHelper {

    /** Opens the designer of the configured editor on the template. */
    public static void showTemplateEdit(IFormView view, Long dmModelId, Long templateId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        show(view, wps ? "fidm_wpsplugin_design" : "fidm_webdesign", dmModelId, "templateId", templateId);
    }

    /** Opens the web designer on the template. */
    public static void showTemplateEditByWeb(IFormView view, Long dmModelId, Long templateId) {
        show(view, "fidm_webdesign", dmModelId, "templateId", templateId);
    }

    /** Opens the viewer of the report (the page where the report is looked at and sent through its flow). */
    public static void openEditPage(IFormView view, Long reportId, Long dmModelId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        show(view, wps ? "fidm_wpsplugin_reportcat" : "fidm_webreport_cat", dmModelId, "reportId", reportId);
    }

    /** Opens the editor of the report's chapters. */
    public static void openReportPage(IFormView view, Long reportId, Long dmModelId) {
        boolean wps = OpenWordEnum.WPSPLUGIN.getType().equals(DMConfigServiceHelper.getAndCheckOpenWordEnum());
        show(view, wps ? "fidm_wpsplugin_reportedit" : "fidm_webreport_edit", dmModelId, "reportId", reportId);
    }

    /** Opens the preview page on a preview's document. */
    public static void preview(IFormView view, Long dmModelId, ChapterPreviewResult previewResult) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_webpreview");
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("previewResult", JSON.toJSONString(previewResult));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    private static void show(IFormView view, String formId, Long dmModelId, String key, Long id) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam(key, id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
