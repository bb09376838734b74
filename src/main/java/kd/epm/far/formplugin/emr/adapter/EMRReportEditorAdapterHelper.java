/*
 * Builds the read-only dimension filter area of an EMR report. initParamsF7 reads the report's
 * system and business model and walks the main-table fields, keeping only those bound to a
 * dimension. Each kept field is pre-filled with the report's stored members and locked, and
 * initF7Area opens "emr_f7_area" inside the "filter" container with these items. Finally the
 * dimension controls used by non-EMR sources are hidden.
 */
package kd.epm.far.formplugin.emr.adapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.EMRReportHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 报告详情
 */
public class EMRReportEditorAdapterHelper {
    public static void initParamsF7(AbstractFormPlugin plugin, Long reportId) {
        // 获取体系信息
        ModelDisplayInfoEx displayInfo = EMRReportHelper.getModelDisplayInfoEx(reportId);
        // 体系维度信息
        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getDimFields(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel());
        // 单选F7
        List<ModelExtendF7ItemInput> f7SingleItems = new ArrayList<>(fields.size());

        // 当前报告维度
        List<DimensionInfo> dimensionInfos = EMRReportHelper.getReportDims(reportId);

        // 获取体系数据模型主表信息
        List<EMRFieldDisplayInfo> fieldDisplayInfos = EMRFieldHelper.getMainFieldBeans(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel());
        // Items come from the main-table fields; the dimension field list above only sizes the
        // item list.
        for (EMRFieldDisplayInfo field : fieldDisplayInfos) {
            // Fields with no valid dimension id are not dimensions and get no filter item.
            if (!LongUtil.isvalidLong(field.getDimensionId())) {
                continue;
            }

            List<DimMemberInfo> members = new ArrayList<>(1);
            // The report's dimensions are matched by field id; a field with no match or no members
            // gets an empty member list, so its filter shows no preset.
            DimensionInfo findDim = DimensionUtils.getDimById(dimensionInfos, field.getId());
            if (findDim != null && findDim.getMembers().size()>0) {
                members.addAll(findDim.getMembers());
            }

            ModelExtendF7ItemInput f7ItemInput = new ModelExtendF7ItemInput(field.getId(), field.getName(), false, true, EMRMemberHelper.emrMemberDisplayInfoConvertTo(members), F7StyleEnum.ReportEdit.getIndex());
            // Read-only, so the report's dimension values are displayed here but cannot be
            // changed.
            f7ItemInput.setReadOnly(true);
            f7SingleItems.add(f7ItemInput);
        }

        ModelExtendInfo modelExtendInfo = new ModelExtendInfo(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel());
        ModelExtendF7Input singleInput = new ModelExtendF7Input(modelExtendInfo, f7SingleItems);
        initF7Area(plugin, singleInput);
        
        // These six controls belong to other source types and stay hidden on an EMR report.
        plugin.getView().setVisible(false, new String[]{"bcmentity", "bcmfy", "bcmperiod", "epmentity", "budgetperiod", "epmver"});
    }

    /**
     * 初始化维度区域
     *
     * @param input F7区域输入参数
     */
    protected static void initF7Area(AbstractFormPlugin plugin, ModelExtendF7Input input) {
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey("filter");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id comes through the plugin's page cache under this form id before the form is
        // shown.
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(),true));
        plugin.getView().showForm(lsp);
    }
}
