/*
 * Both entry points go through open, which reads the model's dimensions for the template, attaches
 * each one's default member, and shows the result in a modal dialog. The dialog's form id also
 * serves as the close-callback key, so the calling plugin learns which dialog closed.
 * openByTemplate passes 0 as the chapter id, and openByChapter passes the chapter it is given.
 */
package kd.epm.far.business.fidm.design.preview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.business.fidm.template.dto.TemplateDimension;

/**
 * Opens the dialog that picks the members to preview a template or a chapter with
 * (fidm_report_preview, for EMR models fidm_report_preview_emr; its form id is the callback): the
 * template's dimensions with its default members.
 */
public class DisclosurePreviewSelectHelper {

    /**
     * A chapter id of 0 stands for the whole template.
     */
    public static void openByTemplate(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long templateId) {
        open(plugin, view, dmModelId, templateId, 0L);
    }

    public static void openByChapter(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long templateId, Long chapterId,
                                     boolean randFileName, String wordType) {
        open(plugin, view, dmModelId, templateId, chapterId);
    }

    private static void open(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long templateId, Long chapterId) {
        ModelStrategyEx model = new ModelStrategyEx(dmModelId);
        Template template = DisclosureTemplateHelper.getTemplateDto(templateId);
        List<DimensionInfo> dims = new ArrayList<>();
        // Only the dimensions that getTemplateDimKey lists for this template are taken, and each
        // DimensionInfo returned has its members replaced below.
        for (DimensionInfo dim : model.getDim().getDimDataByIds(DisclosureTemplateHelper.getTemplateDimKey(dmModelId, templateId))) {
            List<DimMemberInfo> members = new ArrayList<>(1);
            // Scans every template dimension for one with this dimension's id; a member id of 0
            // means no default, so such a dimension ends with an empty members list, and when
            // several entries match, each member found is added.
            for (TemplateDimension templateDim : template.getTemplateDimensions()) {
                if (templateDim.getDimensionId().equals(dim.getId()) && templateDim.getMemberId() != 0L) {
                    // The member is looked up in the dimension's own entity; a member that is not
                    // found is skipped instead of breaking the preview.
                    DimMemberInfo member = model.getDimMember().findMemberById(dim.getEntityName(), templateDim.getMemberId(), false);
                    if (member != null) {
                        members.add(member);
                    }
                }
            }
            dim.setMembers(members);
            dims.add(dim);
        }
        PreviewFormParam formParam = new PreviewFormParam();
        formParam.setDmModelId(dmModelId);
        formParam.setTemplateId(templateId);
        formParam.setChapterId(chapterId);
        formParam.setDimensionInfos(dims);
        formParam.setReadonlyDimension(new ArrayList<>(1));
        // EMR models get their own preview form; all other model types share fidm_report_preview.
        String formId = DisModelTypeEnum.EMR.getType().equals(model.getModel().getModelInfo().getModelType())
                ? "fidm_report_preview_emr" : "fidm_report_preview";
        // The form id is set after createFormParam, so it replaces any id that call may have set.
        FormShowParameter param = DisclosureFormHelper.createFormParam(formParam);
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(param);
    }
}
