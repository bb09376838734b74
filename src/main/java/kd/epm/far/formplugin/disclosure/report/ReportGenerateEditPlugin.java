/*
 * Drives the dialog that turns a disclosure template into one or more reports. When the form
 * opens, afterCreateNewData fills the module-range combo, locks the naming fields in batch mode,
 * sets the scale and merge-chapter controls, and builds one member F7 per template dimension; EMR
 * models instead get the EMR adapter's own control. F7 events, closed callbacks and property
 * changes keep the selected members and the dependent controls in step. On the generate button,
 * EMR models are passed to the EMR adapter. Other models check that every dimension has members,
 * build one GenerateInput per resolved report name, return a GenerateFormResult to the parent and
 * close. The form input is read again from the show parameters on each call rather than cached.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.f7.base.MutilF7DimsionUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.DisclosureReportNameHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormDataDto;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;
import kd.epm.far.formplugin.emr.adapter.EMRReportGenerateAdapterHelper;

/**
 * 从模板生成报告
 */
public class ReportGenerateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, InetConsumerService {
    /**
     * Key of the button that click() routes to generaterOper().
     */
    private static final String CTL_GENERATEREPORT = "btn_generate";
    /**
     * 报告的控件名称
     */
    private static final String CTL_REPORTNAME = "reportname";
    /**
     * The checkbox value is negated when it is stored in GenerateFormDataDto.isEdit, so a checked
     * box yields isEdit false.
     */
    private static final String CTL_ISEDIT = "isedit";
    /**
     * Read back through String.valueOf and compared with "true" and "false", both in
     * propertyChanged and in getReportNameList.
     */
    public static final String CTL_USENAMERULE = "usenamerule";
    private static final String CTL_ISTOREPORT = "istoreport";
    private static final String CTL_ISMERGECHAPTER = "ismergechapter";
    private static final String CTL_ISADDCHAPTERPAGE = "isaddchapterpage";
    private static final String CTL_PERMCLASS = "permclass";

    /**
     * Flex panel that MutipleMemberF7Helper fills with the dimension F7 controls built in
     * setF7Area.
     */
    public static final String CTL_FLEXPANELAP = "f7flex";
    /**
     * Combo whose items come from setRangeControl; its selected value is read as a comma-separated
     * list of module type codes.
     */
    private static final String CTL_RANGE = "range";
    /**
     * 单位
     */
    private static final String CTL_UNIT = "unit";
    /**
     * 是否保留小数位数
     */
    private static final String CTL_ISSCALE = "isscale";
    /**
     * 保留小数位数
     */
    private static final String CTL_SCALE = "scale";
    /**
     * 财务模型id
     */
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        // Listens only to the generate button here; the entity_f7 key handled in click() is a
        // dynamically built control.
        this.addClickListeners(CTL_GENERATEREPORT);
        BasedataEdit permclass = (BasedataEdit) getControl(CTL_PERMCLASS);
        // Limits the permission-class picker to classes of the owning model, matched through the
        // fidmmodel field and the current app id.
        PermClassEntityHelper.setPermClassFilter(permclass, this.getOwnerDmModelId(), FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The input is read once and shared by the setup steps. setMergeChapterStatus runs last so
        // the add-chapter-page field starts hidden or shown to match the merge checkbox default.
        GenerateFormInput formInput = getFormInputParam();
        setRangeControl();
        setBatchgenerateControl(formInput);
        setScaleControl();
        setF7Control(formInput);
        setMergeChapterStatus();
    }

    /**
     * 根据批量生成报告操作类型设置界面显示信息
     *
     * @param formInput
     */
    private void setBatchgenerateControl(GenerateFormInput formInput) {
        // 批量生成报告
        if (("batchgenerate").equals(formInput.getOperType())) {
            // 是否使用命名规则赋值为名称生成规则
            this.getModel().setValue(CTL_REPORTNAME, new LocaleString(ResManager.loadKDString("名称生成规则", "ReportGenerateEditPlugin_6", "epm-far-formplugin", new Object[0])));
            // In batch mode each report is named by the naming rule, so the manual name field is
            // filled with the rule label and locked, and the use-rule toggle is hidden.
            this.getView().setEnable(false, new String[]{CTL_REPORTNAME});
            this.getView().setVisible(false, new String[]{CTL_USENAMERULE});
            // 从模板生成报告隐藏前往报告设置功能
            this.getModel().setValue(CTL_ISTOREPORT, false);
            // Going to the report afterwards is forced off and hidden, since a batch can produce
            // several reports.
            this.getView().setVisible(false, new String[]{CTL_ISTOREPORT});
        }
    }

    private void setF7Control(GenerateFormInput formInput) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();
        // Without a template the catalog and template fields stay empty and no dimension F7s are
        // built.
        if (templateId == null) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        String ebDatasetName = getEBDatasetName(templateId);
        // The dataset name is wrapped only when present; otherwise it stays "" and the template
        // name is shown as is. For example, template "Annual" with dataset "Sales" shows as
        // "Annual(Sales)".
        if (StringUtils.isNotEmpty(ebDatasetName)) {
            ebDatasetName = "(" + ebDatasetName + ")";
        }
        // The template is assumed to have a catalog; a null templatecatalog would throw here.
        String templateCatalogName = template.getDynamicObject("templatecatalog").getString("name");
        this.getModel().setValue("catalog", templateCatalogName);
        this.getModel().setValue("template", template.getString("name") + ebDatasetName);
        this.getView().setEnable(false, new String[]{"catalog"});
        this.getView().setEnable(false, new String[]{"template"});
        //EMR 环境 初始化平台级多F7(自定义控件)
        if (EMRReportGenerateAdapterHelper.init(this, modelStrategyEx.getModel().getModelInfo())){
            return;
        }
        setF7Area(formInput);

    }

    /**
     * Builds the F7 descriptors from the dimensions the template uses, sorted in the order set for
     * the model type, and hands them to the helper to render inside CTL_FLEXPANELAP.
     */
    private void setF7Area(GenerateFormInput formInput) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<String> filterDimIdList = DisclosureTemplateHelper.getTemplateDimKey(dmModelId, templateId);
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimDataByIds(filterDimIdList);
        dimList = DimensionUtils.sortDimList(modelStrategyEx.getModel().getModelInfo().getModelType(), dimList);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(dimList.size());
        for (DimensionInfo dim : dimList) {
            MutilF7DimsionInfo mutilF7DimsionInfo = new MutilF7DimsionInfo();
            mutilF7DimsionInfo.setDimensionInfo(dim);
            // 批量生成报告，组织维度设置为多选
            if ("entity".equalsIgnoreCase(dim.getNumber()) && "batchgenerate".equals(formInput.getOperType())) {
                mutilF7DimsionInfo.setMutil(true);
            } else {
                mutilF7DimsionInfo.setMutil(false);
            }
            // The control key is the lowercased dimension number plus "_f7", so "Entity" becomes
            // "entity_f7", the key that click() opens the multi-member picker for.
            mutilF7DimsionInfo.setF7Sgin(dim.getNumber().toLowerCase() + "_f7");
            mutilF7DimsionInfos.add(mutilF7DimsionInfo);
        }
        MutipleMemberF7Helper.createDimensionPage(this, this, CTL_FLEXPANELAP, mutilF7DimsionInfos, MutipleMemberF7Helper.PageEnum.General);
    }

    /**
     * Returns the template's ebdataset value, or "" when there is no form input or no template.
     * The result scopes member lookups in the F7 handlers and callbacks.
     */
    private String getEBDatasetNumber() {
        String ebDataset = "";
        GenerateFormInput formInput = getFormInputParam();
        if (formInput == null)
            return ebDataset;
        DynamicObject template = DisclosureTemplateHelper.getTemplate(formInput.getTemplateId(), false);
        if (template != null) {
            ebDataset = template.getString("ebdataset");
        }

        return ebDataset;
    }

    /**
     * Resolves the display name only for EB-type models whose template has a dataset. It loads
     * that EB model's datasets by its shownumber, compares dataset numbers case-insensitively, and
     * returns the first match's name, or "" when nothing matches.
     */
    private String getEBDatasetName(Long templateId) {
        String ebDatasetName = "";
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        if (template != null) {
            String ebDataset = template.getString("ebdataset");
            if (StringUtils.isNotEmpty(ebDataset)) {
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(template.getLong("model.id"));
                ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
                if (DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
                    DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(modelInfo.getModelId());
                    List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
                    EbDataset find = datasets.stream().filter(m -> ebDataset.equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
                    if (find != null) {
                        ebDatasetName = find.getName();
                    }
                }
            }
        }
        return ebDatasetName;

    }

    /**
     * 初始化
     */
    private void setScaleControl() {
        // Used at start-up and again whenever isscale changes, so the decimal-places field is
        // editable only while the scale checkbox is ticked.
        boolean isscale = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISSCALE));
        getView().setEnable(isscale, new String[]{CTL_SCALE});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Before a dynamic page is registered for the view, control lookups fall through to the
        // default handling instead of the F7 helper.
        if (((DynamicPage) this).getPage(this.getView()) == null) {
            return;
        }
        // Hands the dataset number along so that the dynamically created F7 controls resolve
        // members within the template's dataset.
        MutipleMemberF7Helper.onGetControl(this, this.getView(), this, this.getModel(), this, e,
                this.getOwnerDmModelId(), this.getClass().getName(), getEBDatasetNumber());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Long dmModelId = getOwnerDmModelId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String f7Sign = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // The F7 key is matched back to its dimension descriptor; a null result means the picker
        // is not one of the dimension F7s.
        MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, f7Sign);
        List<QFilter> newFilterList = new ArrayList<>(10);
        // Only CM-type models get a member permission filter on id for the picked dimension; for
        // other types the helper receives an empty filter list.
        if (f7DimsionInfo != null && DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {

            BcmPermService bcmPermService = new BcmPermService(dmModelId, f7DimsionInfo.getDimensionInfo().getId());
            QFilter filter = bcmPermService.getPermQFilter("id");
            newFilterList.add(filter);
        }
        MutipleMemberF7Helper.createBeforeF7Select(this, beforeF7SelectEvent, this.getOwnerDmModelId(), newFilterList);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CTL_GENERATEREPORT.equals(key)) {
            // 生成报告
            generaterOper();
        } else if (("entity_f7").equals(key)) {
            MutipleMemberF7Helper.showMultiF7(this, getOwnerDmModelId(), "Entity", false, getEBDatasetNumber());
        }
    }

    /**
     * 解析接收到的维度信息
     *
     * @param context
     * @return
     */
    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Each received F7 item is converted to member display data and written as the member list
        // of the field it names. The operation result returned is always a new default one.
        EMRF7Helper.receiveMessage(context, (f7ItemValue) -> EMRReportGenerateAdapterHelper.setSingleMemberList(this, f7ItemValue.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers())));
        return new EpbsOperationResult();
    }

    /**
     * 获取模型id
     *
     * @return
     */
    public Long getOwnerDmModelId() {
        // Reads the model id from the form input each time; there is no cached copy.
        GenerateFormInput formInput = getFormInputParam();
        return formInput.getDmModelId();
    }

    /**
     * 设置模块范围列表
     */
    private void setRangeControl() {
        // A form without the range combo is left unchanged.
        ComboEdit edit = (ComboEdit) getView().getControl(CTL_RANGE);
        if (edit != null) {
            List<ComboItem> items = new ArrayList<>(ModuleEnum.values().length);
            // Only these 13 module types are offered; each item's value is the type code, which
            // generateFormDataDto later splits on commas.
            ModuleEnum[] moduleEnums = new ModuleEnum[]{
                    ModuleEnum.VAR, ModuleEnum.REPORT_SECTION,
                    ModuleEnum.TABLE,
                    ModuleEnum.PIE, ModuleEnum.DOUGHNUT, ModuleEnum.AREA, ModuleEnum.STACKED_COLUMNAR, ModuleEnum.STACKED_BAR, ModuleEnum.CLUSTERED_BAR,
                    ModuleEnum.CLUSTERED_COLUMNAR, ModuleEnum.LINE, ModuleEnum.LINE_STACKED_COLUMNAR, ModuleEnum.LINE_CLUSTERED_COLUMNAR};
            for (ModuleEnum e : moduleEnums) {
                items.add(new ComboItem(new LocaleString(e.getName()), e.getType()));
            }
            edit.setComboItems(items);
        }
    }

    /**
     * 生成报告
     */
    private void generaterOper() {
        // A missing model id stops generation with a tip before any model lookup takes place.
        GenerateFormInput formInput = getFormInputParam();
        Long dmModelId = getOwnerDmModelId();
        if (dmModelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "ReportGenerateEditPlugin_0", "epm-far-formplugin", new Object[]{}));
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // EMR models skip the generic dimension checks; the adapter gets the raw input, the form
        // DTO and the formula settings built from that DTO.
        if (DisModelTypeEnum.EMR.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
            GenerateFormDataDto formDataDto = generateFormDataDto();
            EMRReportGenerateAdapterHelper.generaterOper(this, formInput, formDataDto, getGenerateInputFormular(formDataDto));
        } else {
            generalReport(formInput);
        }
    }

    /**
     * 生成通用报表
     *
     * @param formInput
     */
    private void generalReport(GenerateFormInput formInput) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = this.getOwnerDmModelId();
        // The template's chapters are checked before any dimension validation.
        ReportChapterHelper.checkTemplateChapters(templateId);
        // The first dimension with no selected member stops generation, and its name is used in
        // the tip.
        String F7Msg = checkF7(dmModelId);
        if (!StringUtils.isEmpty(F7Msg)) {
            this.getView().showTipNotification(F7Msg);
            return;
        }
        GenerateFormDataDto formDataDto = generateFormDataDto();

        List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, getModel(), dmModelId);
        MutilF7DimsionInfo entityDim = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos, "Entity");
        // Organisation is required separately, because each generated report is keyed by one
        // entity member.
        if (entityDim == null || entityDim.getMemberInfos().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不能为空。", "ReportGenerateEditPlugin_12", "epm-far-formplugin", new Object[]{}));
            return;
        }
        // Each name result becomes one GenerateInput. In manual "generate" mode there is exactly
        // one; an unknown operation type gives none.
        List<ReportNameResult> reportNameResults = getReportNameList(formInput, entityDim, mutilF7DimsionInfos, formDataDto.reportName);
        List<GenerateInput> inputList = new ArrayList<>(reportNameResults.size());
        for (ReportNameResult reportNameResult : reportNameResults) {
            GenerateInput input = new GenerateInput();
            input.setDmModelId(dmModelId);
            input.setTemplateId(templateId);
            input.setReportName(reportNameResult.getName());
            input.setDesq(reportNameResult.getDesq());
            input.setEdit(formDataDto.isEdit);
            input.setMergeChapter(formDataDto.isMergeChapter);
            input.setAddChapterPageSign(formDataDto.isAddChapterPageSign);
            // Each input gets its own creation time, taken while the loop runs.
            input.setCreateTime(new Date());
            // A fresh member map is built for each input from the first member of every dimension.
            // The entity entry is then replaced with this report's own entity. Removing it first
            // moves "entity" to the end of the LinkedHashMap's order; a plain put would keep its
            // original position.
            input.setMembers(this.getDimMembers(mutilF7DimsionInfos));
            input.getMembers().remove("entity");
            input.getMembers().put("entity", reportNameResult.getEntityMember());
            input.setEntityId(reportNameResult.getEntityMember().getId());
            input.setPermClassId(formDataDto.permClassId);

            inputList.add(input);
        }
        // The full dimension list, with every selected member, goes back to the parent next to the
        // per-report inputs.
        List<DimensionInfo> dimReturnData = getReturnDimMembers(mutilF7DimsionInfos);
        GenerateFormResult genetateFormResult = new GenerateFormResult();
        genetateFormResult.setInputList(inputList);
        genetateFormResult.setDimList(dimReturnData);
        genetateFormResult.setOperType(formInput.getOperType());
        genetateFormResult.setGoToReportDetail(formDataDto.isToReport);
        genetateFormResult.setFormularInput(getGenerateInputFormular(formDataDto));
        // 传递结果关闭当前页面
        returnDataToParent(genetateFormResult);
        this.getView().close();
    }

    /**
     * Copies only the module range, unit and decimal settings from the DTO; it is used by both the
     * EMR and the generic path.
     */
    private GenerateInputFormular getGenerateInputFormular(GenerateFormDataDto formDataDto) {
        GenerateInputFormular formular = new GenerateInputFormular();
        formular.setModuleRange(formDataDto.moduleRange);
        formular.setUnit(formDataDto.unit);
        formular.setDecimalEnable(formDataDto.decimalEnable);
        formular.setDecimal(formDataDto.decimal);
        return formular;
    }

    /**
     * Batch mode, and "generate" with the naming rule on, both use the naming helper over all
     * selected dimensions. Otherwise the typed name is validated and paired with the first
     * selected entity member at sequence 0.
     */
    public List<ReportNameResult> getReportNameList(GenerateFormInput formInput, MutilF7DimsionInfo entityDim, List<MutilF7DimsionInfo> mutilF7DimsionInfos, String reportName) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = getOwnerDmModelId();
        List<ReportNameResult> reportNameResults = new ArrayList<>(entityDim.getMemberInfos().size());
        if ("batchgenerate".equalsIgnoreCase(formInput.getOperType())) {
            reportNameResults = DisclosureReportNameHelper.createReportName(dmModelId, templateId, mutilF7DimsionInfos);
        } else if ("generate".equalsIgnoreCase(formInput.getOperType())) {
            // 从模板生成报告
            String isuserule = String.valueOf(this.getModel().getValue(CTL_USENAMERULE));
            // 使用命名规则
            if ("true".equals(isuserule)) {
                reportNameResults = DisclosureReportNameHelper.createReportName(dmModelId, templateId, mutilF7DimsionInfos);
            } else {
                DisclosureReportNameHelper.checkReportName(dmModelId, templateId, mutilF7DimsionInfos, reportName);
                ReportNameResult reportNameResult = new ReportNameResult();
                reportNameResult.setName(reportName);
                reportNameResult.setEntityMember(entityDim.getMemberInfos().get(0));
                reportNameResult.setDesq(0);
                reportNameResults.add(reportNameResult);
            }
        }
        return reportNameResults;
    }

    /**
     * 获取维度成员信息字典数据
     *
     * @return
     */
    private Map<String, DimMemberInfo> getDimMembers(List<MutilF7DimsionInfo> mutilF7DimsionInfos) {
        // Keys are lowercased dimension numbers, so "Entity" is stored as "entity". Only the first
        // member of each dimension is kept, and dimensions with no selection are left out.
        Map<String, DimMemberInfo> members = new LinkedHashMap<>(mutilF7DimsionInfos.size());
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (mutilF7DimsionInfo.getMemberInfos().size() == 0) {
                continue;
            }
            members.put(mutilF7DimsionInfo.getDimensionInfo().getNumber().toLowerCase(), mutilF7DimsionInfo.getMemberInfos().get(0));
        }
        return members;
    }

    /**
     * 获取维度及选择的成员信息
     *
     * @return
     */
    private List<DimensionInfo> getReturnDimMembers(List<MutilF7DimsionInfo> mutilF7DimsionInfos) {
        // Selected members are appended to each DimensionInfo's own member list. Dimensions with
        // no selection are still returned, with their member list unchanged.
        List<DimensionInfo> dimensionInfos = new ArrayList<>(mutilF7DimsionInfos.size());
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            DimensionInfo dimensionInfo = mutilF7DimsionInfo.getDimensionInfo();
            if (mutilF7DimsionInfo.getMemberInfos().size() > 0) {
                dimensionInfo.getMembers().addAll(mutilF7DimsionInfo.getMemberInfos());
            }
            dimensionInfos.add(dimensionInfo);
        }
        return dimensionInfos;
    }

    /**
     * Returns a localised "<dimension name> cannot be empty" message for the first dimension with
     * no members, or "" when every dimension has at least one.
     */
    private String checkF7(Long dmModelId) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, getModel(), dmModelId);
        String errormsg = "";
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (mutilF7DimsionInfo.getMemberInfos().size() == 0) {
                errormsg = String.format(ResManager.loadKDString("%s不能为空。",
                        "EMR_Plugin_03", "epm-far-formplugin",
                        new Object[]{}), mutilF7DimsionInfo.getDimensionInfo().getName());
                break;
            }
        }
        return errormsg;
    }

    /**
     * F7弹框后回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // After the member-selection dialog closes, the returned members are written through
            // setMemberNum before the general handling below.
            case "select_member_close":
                MutipleMemberF7Helper.setMemberNum(this, getModel(), this.getOwnerDmModelId(), getEBDatasetNumber(), evt.getReturnData());
                break;
            default:
                break;
        }
        // Runs for every action id, including select_member_close, so the helper can apply return
        // data from its other dialogs.
        MutipleMemberF7Helper.setMemberReturnData(this, getModel(), actionId, this.getOwnerDmModelId(), getEBDatasetNumber(), evt.getReturnData());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Turning the naming rule on fills the name with the rule label and locks it; turning it
        // off clears and unlocks the name. Any other value leaves the name untouched.
        if (CTL_USENAMERULE.equalsIgnoreCase(propertyName)) {
            String isuserule = String.valueOf(this.getModel().getValue(CTL_USENAMERULE));
            // 使用命名规则
            if ("true".equals(isuserule)) {// 名称生成规则
                this.getModel().setValue(CTL_REPORTNAME, ResManager.loadKDString("名称生成规则", "ReportGenerateEditPlugin_6", "epm-far-formplugin", new Object[0]));
                this.getView().setEnable(false, new String[]{CTL_REPORTNAME});
            } else if ("false".equals(isuserule)) {
                this.getModel().setValue(CTL_REPORTNAME, null);
                this.getView().setEnable(true, new String[]{CTL_REPORTNAME});
            }
        } else if (CTL_ISSCALE.equalsIgnoreCase(propertyName)) {
            setScaleControl();
        } else if (CTL_ISMERGECHAPTER.equalsIgnoreCase(propertyName)) {
            setMergeChapterStatus();
        }
        // The EMR adapter sees every property change after the local handling above.
        EMRReportGenerateAdapterHelper.propertyChanged(this, e);
    }

    /**
     * 合并章节
     */
    protected void setMergeChapterStatus() {
        // The add-chapter-page option is shown only while merging chapters is ticked.
        boolean isMergeChapter = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISMERGECHAPTER));
        this.getView().setVisible(isMergeChapter, new String[]{CTL_ISADDCHAPTERPAGE});
    }

    /**
     * 转换为界面对象
     *
     * @return
     */
    private GenerateFormDataDto generateFormDataDto() {
        // Collects every dialog setting into one DTO shared by the EMR and generic generation
        // paths.
        GenerateFormInput formInput = getFormInputParam();
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();

        GenerateFormDataDto dataDto = new GenerateFormDataDto();
        dataDto.dmModelId = dmModelId;
        dataDto.tempalteId = templateId;
        Object permClassObject = this.getModel().getValue(CTL_PERMCLASS);
        // The instanceof check also covers an empty picker, so permClassId keeps its default when
        // no class is chosen.
        if (permClassObject instanceof DynamicObject) {
            DynamicObject permClassDy = (DynamicObject) permClassObject;
            if (permClassDy != null) {
                dataDto.permClassId = permClassDy.getLong("id");
            }
        }
        dataDto.reportName = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(CTL_REPORTNAME));
        dataDto.useNameRule = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_USENAMERULE));
        // 是否修订
        dataDto.isEdit = !DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISEDIT));
        dataDto.isToReport = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISTOREPORT));
        dataDto.isMergeChapter = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISMERGECHAPTER));
        // The add-chapter-page flag is read only when that control exists; otherwise the DTO
        // default stays.
        if (this.getControl(CTL_ISADDCHAPTERPAGE) != null) {
            dataDto.isAddChapterPageSign = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISADDCHAPTERPAGE));
        }
        // Falls back to unit "0" and 2 decimal places when these fields are empty.
        dataDto.unit = DisclosureFormHelper.getFormControlValueCombo(this.getModel().getValue(CTL_UNIT), "0");
        dataDto.decimalEnable = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISSCALE));
        dataDto.decimal = DisclosureFormHelper.getFormControlValueInt(this.getModel().getValue(CTL_SCALE), 2);

        // 模块范围字段
        String moduleRange = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(CTL_RANGE));
        // 选择的模块范围
        if (!StringUtils.isEmpty(moduleRange)) {
            // For example, "table,pie" becomes a modifiable list of two codes; an empty range
            // leaves moduleRange at the DTO default.
            dataDto.moduleRange = new ArrayList<>(Arrays.asList(moduleRange.split(",")));
        }
        return dataDto;
    }

    /**
     * @return GenerateFormInput
     * @methodName getFormInputParam
     * @description 获取表单入参参数
     */
    private GenerateFormInput getFormInputParam() {
        // Parses GenerateFormInput from the view's show parameters again on every call.
        GenerateFormInput input = DisclosureFormHelper.getFormInputParam(getView(), GenerateFormInput.class, true);
        return input;
    }

}
