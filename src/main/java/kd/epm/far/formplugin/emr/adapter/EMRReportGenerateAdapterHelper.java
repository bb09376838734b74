/*
 * Drives the EMR branch of the report generation form: it shows and fills the domain combo, embeds
 * an F7 area form, and on generate turns the user's selections into a single GenerateInput
 * returned to the parent view. State is shared through the page cache. The F7 input is stored
 * under F7ITEMINPUT_KEY, and each field's or dimension's selected members are stored under a key
 * built from its id, both as serialized bytes. init, or a change to the domain, must run
 * initF7Panel so the F7 input is cached before generaterOper reads it. generaterOper then needs
 * member lists saved through setSingleMemberList for every F7 item.
 */
package kd.epm.far.formplugin.emr.adapter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.EMRReportHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRModelDomainDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormDataDto;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.disclosure.report.ReportGenerateEditPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 用于处理披露报告生成器，按模板生成分支逻辑与数据处理
 */
public class EMRReportGenerateAdapterHelper {

    /**
     * Key of the domain combo control and its model field; a change to this property also rebuilds
     * the F7 panel.
     */
    protected static final String EMRDOMAIN = "emrdomain";

    /**
     * Page cache key under which the serialized ModelExtendF7Input for the current domain is kept.
     */
    protected static final String F7ITEMINPUT_KEY = "preview_emr_single_f7iteminput";

    public static void propertyChanged(ReportGenerateEditPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The selected domain decides the biz model id read by getEMRBizModelId, so the F7 panel
        // is rebuilt for the owner model with the new biz model.
        if (EMRDOMAIN.equals(name)) {
            initF7Panel(plugin, plugin.getOwnerDmModelId());
        }
    }

    /**
     * 初始化时处理
     */
    public static boolean init(AbstractFormPlugin plugin, ModelInfo modelInfo) {
        // Returns true only for EMR models; for any other model type the domain combo is hidden
        // and nothing else is set up.
        if (DisModelTypeEnum.EMR.getType().equals(modelInfo.getModelType())) {
            plugin.getView().setVisible(true, EMRDOMAIN);
            // The combo is filled and given a value before initF7Panel, because initF7Panel reads
            // the selected combo value.
            setEMRBizModelComboEdit(plugin, modelInfo.getModelId());
            initF7Panel(plugin, modelInfo.getModelId());
            return true;
        } else {
            plugin.getView().setVisible(false, EMRDOMAIN);
        }
        return false;
    }

    /**
     * 设定主体领域值
     */
    protected static void setEMRBizModelComboEdit(AbstractFormPlugin plugin, Long modelId) {
        ComboEdit comboEdit = plugin.getControl(EMRDOMAIN);
        List<EMRModelDomainDisplayInfo> bizModelInfos = EMRDataReader.getModelDomains(modelId);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(bizModelInfos.size());
        // With no domains, the combo is given an empty item list.
        if (CollectionUtils.isEmpty(bizModelInfos)) {
            comboEdit.setComboItems(items);
            return;
        }

        for (EMRModelDomainDisplayInfo data : bizModelInfos) {
            // Domains without a biz model are skipped; the item value is the id of the domain's
            // first biz model, so the combo value is a biz model id, not a domain id.
            if (data.getBizModelInfos().size() > 0) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getBizModelInfos().get(0).getId().toString()));
            }
        }
        comboEdit.setComboItems(items);
        // The first listed item is selected by default, so getEMRBizModelId has a value when the
        // F7 panel is built next.
        if (items.size() > 0) {
            plugin.getView().getModel().setValue(EMRDOMAIN, items.get(0).getValue());
        }
    }

    private static Long getEMRBizModelId(AbstractFormPlugin plugin) {
        // The combo value is read as a string and converted to a Long biz model id.
        String bizModelId = DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(EMRDOMAIN));
        return TypeUtils.convertValueToLong(bizModelId);
    }

    public static void initF7Panel(AbstractFormPlugin plugin, Long dmModelId) {
        // The same input object is shown in the F7 area and cached, so the cached items match the
        // panel the user sees.
        ModelExtendF7Input singleInput = EMRReportHelper.getPreviewF7Input(dmModelId, getEMRBizModelId(plugin));
        initF7Area(plugin, singleInput);
        setSingleF7Input(plugin, singleInput);
    }

    /**
     * 单选，初始化
     */
    protected static void initF7Area(AbstractFormPlugin plugin, ModelExtendF7Input input) {
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey("f7flex");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id for the embedded form is obtained through this page's cache and the form id
        // "emr_f7_area".
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        plugin.getView().showForm(lsp);
    }

    /**
     * 获取某字段或者维度之前选中的成员信息
     */
    public static List<DimMemberInfo> getSingleMemberList(AbstractFormPlugin plugin, Long fieldOrDimId) {
        // An invalid id yields an empty list rather than null, so callers such as generaterOper
        // can call size() directly.
        if (!LongUtil.isvalidLong(fieldOrDimId)) {
            return new ArrayList<>(1);
        }
        // The key is the prefix plus the id; for example, id 1001 gives
        // "preview_emr_single_member_1001". It must match the key built in setSingleMemberList.
        String key = "preview_emr_single_member_" + fieldOrDimId;
        String data = plugin.getPageCache().get(key);
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        // The cached bytes are expected to hold the List<DimMemberInfo> written by
        // setSingleMemberList.
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);
    }

    protected static void setSingleF7Input(AbstractFormPlugin plugin, ModelExtendF7Input f7Input) {
        // Removing the entry makes getSingleF7Input return null, which generaterOper reports as an
        // empty dimension.
        if (f7Input == null) {
            plugin.getPageCache().remove(F7ITEMINPUT_KEY);
        } else {
            plugin.getPageCache().put(F7ITEMINPUT_KEY, ObjectSerialUtil.toByteSerialized(f7Input));
        }
    }

    public static ModelExtendF7Input getSingleF7Input(AbstractFormPlugin plugin) {
        String data = plugin.getPageCache().get(F7ITEMINPUT_KEY);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelExtendF7Input) ObjectSerialUtil.deSerializedBytes(data);
    }

    public static void setSingleMemberList(AbstractFormPlugin plugin, Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
        if (!LongUtil.isvalidLong(fieldOrDimId)) {
            return;
        }
        String key = "preview_emr_single_member_" + fieldOrDimId;
        // A null or empty selection removes the key, so getSingleMemberList returns an empty list
        // and generaterOper rejects that item.
        if (selectedMembers == null || selectedMembers.size() == 0) {
            plugin.getPageCache().remove(key);
        } else {
            plugin.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }

    /**
     * 检测所填值是否可以生成
     *
     * @return 返回false，表示直接显示，表示提示信息；返回true，表示关闭
     */
    public static boolean generaterOper(ReportGenerateEditPlugin plugin, GenerateFormInput formInput, GenerateFormDataDto formDataDto, GenerateInputFormular inputFormular) {
        // Returns false when a tip has been shown or nothing can be generated, and true only after
        // the result has been sent to the parent and the view closed.
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();

        ReportChapterHelper.checkTemplateChapters(templateId);
        //检测模板中的配置是否合法，不合法就提示

        //先检测字段和维度是否合法
        ModelExtendF7Input f7Input = getSingleF7Input(plugin);
        if (f7Input == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "EMR_Plugin_04", "epm-far-formplugin", new Object[0]));
            return false;
        }
        // Each F7 item needs at least one cached member. The converted members are written onto
        // the deserialized input object, not back to the cache, and the second loop below uses
        // them.
        for (ModelExtendF7ItemInput input : f7Input.getF7Items()) {
            List<DimMemberInfo> selectedMembers = getSingleMemberList(plugin, input.getFieldId());
            if (selectedMembers.size() == 0) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "EMR_Plugin_03", "epm-far-formplugin", new Object[0]), input.getName()));
                return false;
            }
            input.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(selectedMembers));
        }
        // An empty item list passes the loop without a tip, so it is caught here after the loop.
        if (f7Input.getF7Items().size() == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "EMR_Plugin_04", "epm-far-formplugin", new Object[0]));
            return false;
        }

        // Model info is loaded for the currently selected biz model; the field beans and
        // dimensions are both derived from it.
        ModelDisplayInfoEx displayInfo = EMRDataReader.getModelInfoEx(dmModelId, getEMRBizModelId(plugin), true);
        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getFieldBeans(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel());
        List<DimensionInfo> dimensionInfoList = EMRFieldHelper.getDimList(displayInfo);

        List<DimensionInfo> dimReturnData = new ArrayList<>(dimensionInfoList.size());
        // Insertion order follows the F7 items. Each entry maps a field number to the first
        // selected member of that field, and a repeated number keeps the later item's member.
        Map<String, DimMemberInfo> members = new LinkedHashMap<>(f7Input.getF7Items().size());

        // One item id is checked against both the fields and the dimensions, so a single item can
        // add a field member and a dimension.
        for (ModelExtendF7ItemInput input : f7Input.getF7Items()) {
            //先处理字段
            EMRFieldDisplayInfo find = EMRFieldHelper.getFieldBean(fields, input.getFieldId());
            if (find != null) {
                if (input.getMembers().size() == 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("请选择%1s的维度成员。", "EMR_Plugin_09", "epm-far-formplugin", new Object[0]), input.getName()));
                }
                // A field contributes only its first selected member to the member map.
                members.put(find.getNumber(), EMRMemberHelper.memberDisplayInfoConvertTo(input.getMembers().get(0)));
            }
            //再处理维度
            DimensionInfo findDim = dimensionInfoList.stream()
                    .filter(e -> e.getId().equals(input.getFieldId())).findFirst()
                    .orElse(null);
            if (findDim != null) {
                // A dimension keeps all selected members; the DimensionInfo from dimensionInfoList
                // is changed in place and added to the result list.
                findDim.setMembers(EMRMemberHelper.memberDisplayInfoConvertTo(input.getMembers()));
                dimReturnData.add(findDim);
            }
        }
        // If no item matched a dimension, false is returned without a tip.
        if (dimReturnData.size() == 0) {
            return false;
        }

        List<ReportNameResult> reportNameResults = new ArrayList<>(1);
        //下面获取报告名称
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(dimReturnData.size());
        //获得深度copy，避免改变原有的
        List<DimensionInfo> copyDims = DisclosureJsonHelper.copyList(dimReturnData, DimensionInfo.class);
        for (DimensionInfo dimensionInfo : copyDims) {
            MutilF7DimsionInfo entityDim = new MutilF7DimsionInfo();
            entityDim.setDimensionInfo(dimensionInfo);
            entityDim.setMemberInfos(dimensionInfo.getMembers());
            entityDim.setF7Sgin(dimensionInfo.getNumber());
            mutilF7DimsionInfos.add(entityDim);
        }

        // The first dimension is treated as the entity. For example, for dimensions [org with
        // members A and B, period], the org copy gets two not-range members that carry A's and B's
        // ids and names, and its number is set to "entity".
        MutilF7DimsionInfo first = mutilF7DimsionInfos.get(0);
        for (DimMemberInfo memberInfo : first.getDimensionInfo().getMembers()) {
            MutilF7MemberInfo mutilF7MemberInfo = new MutilF7MemberInfo();
            mutilF7MemberInfo.setMember(memberInfo);
            mutilF7MemberInfo.setSouceMemeberId(memberInfo.getId());
            mutilF7MemberInfo.setSouceMemeberName(memberInfo.getName());
            first.getNotRangeMemberInfos().add(mutilF7MemberInfo);
        }
        //这里把主体给替换掉
        first.getDimensionInfo().setNumber("entity");

        // The plugin derives report names from the entity dimension, all the dimensions and the
        // name entered on the form.
        reportNameResults = plugin.getReportNameList(formInput, mutilF7DimsionInfos.get(0), mutilF7DimsionInfos, formDataDto.reportName);

        // If no report name is produced, false is returned and nothing is sent to the parent.
        if (reportNameResults.size() == 0) {
            return false;
        }

        //只有一个结果
        ReportNameResult reportNameResult = reportNameResults.get(0);

        GenerateInput input = new GenerateInput();
        input.setDmModelId(dmModelId);
        input.setTemplateId(templateId);
        input.setReportName(reportNameResult.getName());
        input.setDesq(reportNameResult.getDesq());
        input.setEdit(formDataDto.isEdit);
        input.setMergeChapter(formDataDto.isMergeChapter);
        input.setAddChapterPageSign(formDataDto.isAddChapterPageSign);
        input.setCreateTime(new Date());
        input.setMembers(members);
        // The entity id comes from the report name result's entity member, not from the member
        // map.
        input.setEntityId(reportNameResult.getEntityMember().getId());
        input.setPermClassId(formDataDto.permClassId);
        input.setModelDisplayInfoEx(displayInfo);

        List<GenerateInput> inputList = new ArrayList<>(1);
        inputList.add(input);

        GenerateFormResult genetateFormResult = new GenerateFormResult();
        genetateFormResult.setInputList(inputList);
        genetateFormResult.setDimList(dimReturnData);
        genetateFormResult.setOperType(formInput.getOperType());
        genetateFormResult.setGoToReportDetail(formDataDto.isToReport);
        genetateFormResult.setFormularInput(inputFormular);
        // Data is returned to the parent before the view is closed, so the parent receives the
        // result.
        plugin.returnDataToParent(genetateFormResult);
        plugin.getView().close();
        return true;
    }
}
