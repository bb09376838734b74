/*
 * Shows a dialog where the user picks an EMR business model and one filter member per model field,
 * then hands a preview task back to the parent form. When new data is created, it fills the domain
 * combo from the DM model's domains. It then builds an F7 input for the selected business model,
 * prefills members from a saved preview result, and opens a child F7 area form inside the domain
 * panel. The child form reports selections through receiveMessage, which caches the members for
 * each field in the page cache; the F7 input is cached as well. On OK, save reads both caches and
 * returns the chosen members keyed by field number.
 */
package kd.epm.far.formplugin.emr.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.EMRReportHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;
import kd.epm.far.business.emr.dto.EMRModelDomainDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.wordData.WordDataSaveHelper;
import kd.epm.far.business.fidm.wordData.dto.PreviewSaveResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class EMRReportPreviewEditPlugin extends AbstractBaseDMFormPlugin implements InetConsumerService {
    protected static final String EMRDOMAIN = "emrdomain";
    protected static final String DOMAINPANEL = "domainpanel";

    /**
     * Page cache key for the serialized F7 input of the current business model. Member lists use a
     * separate key made from a prefix plus the field id.
     */
    protected static final String F7ITEMINPUT_KEY = "preview_emr_single_f7iteminput";

    private PreviewFormParam getFormInputParam(){
        return DisclosureFormHelper.getFormInputParam(this.getView(), PreviewFormParam.class, true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PreviewFormParam input = getFormInputParam();
        // The combo must be filled and its first value selected before initF7Panel runs, because
        // initF7Panel reads the emrdomain value to find the business model id.
        setEMRBizModelComboEdit(input.getDmModelId());
        initF7Panel(input);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control)evt.getSource()).getKey();
        switch (opkey) {
            case "btnok":
                save();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case EMRDOMAIN:
                // A new domain means a new business model, so the F7 input and the child area form
                // are rebuilt for it.
                initF7Panel(getFormInputParam());
                break;
        }
    }

    /**
     * 设置成员列表
     * @param selectedMembers 选择的成员列表
     */
    protected void setSingleMemberList(Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
        // Ids that are not valid are ignored, so no cache entry is ever made for them.
        if (!LongUtil.isvalidLong(fieldOrDimId)) {
            return;
        }
        // One cache entry per field, for example field id 1001 gives the key
        // preview_emr_single_member_1001.
        String key = "preview_emr_single_member_" + fieldOrDimId;
        // An empty or null list removes the entry, so getSingleMemberList then returns an empty
        // list for that field.
        if (selectedMembers == null || selectedMembers.size() == 0) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }

    /**
     * 获取成员列表信息
     * @return 成员列表
     */
    @SuppressWarnings("unchecked")
    public List<DimMemberInfo> getSingleMemberList(Long fieldOrDimId) {
        // This returns an empty mutable list instead of null, both for an invalid id and for a
        // missing entry, so save can test size() directly.
        if (!LongUtil.isvalidLong(fieldOrDimId)) {
            return new ArrayList<>(1);
        }
        String key = "preview_emr_single_member_" + fieldOrDimId;
        String data = getPageCache().get(key);
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * 保存Input
     * @param f7Input f7Input
     */
    protected void setSingleF7Input(ModelExtendF7Input f7Input) {
        if (f7Input == null) {
            getPageCache().remove(F7ITEMINPUT_KEY);
        } else {
            getPageCache().put(F7ITEMINPUT_KEY, ObjectSerialUtil.toByteSerialized(f7Input));
        }
    }

    /**
     * 获取Input
     * @return Input
     */
    public ModelExtendF7Input getSingleF7Input() {
        // This returns null when nothing is cached yet; save calls getF7Items on the result
        // without a null check.
        String data = getPageCache().get(F7ITEMINPUT_KEY);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelExtendF7Input) ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * Builds one combo item per domain that has at least one business model. The item's label is
     * the domain name and its value is the first model's id as a string. For example, domain A
     * with models 11 and 12 plus domain B with none gives the single item A→"11".
     */
    private void setEMRBizModelComboEdit(Long modelId) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(EMRDOMAIN);
        List<EMRModelDomainDisplayInfo> bizModelInfos = EMRDataReader.getModelDomains(modelId);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(bizModelInfos.size());
        if (CollectionUtils.isEmpty(bizModelInfos)) {
            comboEdit.setComboItems(items);
            return;
        }
        for (EMRModelDomainDisplayInfo data : bizModelInfos) {
            if (data.getBizModelInfos().size() > 0) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getBizModelInfos().get(0).getId().toString()));
            }
        }
        comboEdit.setComboItems(items);
        // Selecting the first item makes a business model id available to initF7Panel right away.
        if (items.size() > 0) {
            this.setValue("emrdomain", items.get(0).getValue());
        }
    }

    private Long getEMRBizModelId() {
        // The combo value is converted to Long; save rejects the result if LongUtil does not
        // consider it valid.
        String bizModelId = DisclosureFormHelper.getFormControlValueStr(getView().getModel().getValue("emrdomain"));
        return TypeUtils.convertValueToLong(bizModelId);
    }

    protected void initF7Panel(PreviewFormParam input) {
        // Order matters here: the input is built, prefilled with members, passed to the child
        // form, and only then cached for save.
        ModelExtendF7Input singleInput = EMRReportHelper.getPreviewF7Input(input.getDmModelId(), getEMRBizModelId());
        initF7MembersByTemplate(input, singleInput);
        initF7Area(singleInput);

        setSingleF7Input(singleInput);
    }

    /**
     * 初始化章节上次选择的成员
     *
     * @param singleInput
     */
    protected void initF7MembersByTemplate(PreviewFormParam input, ModelExtendF7Input singleInput) {
        List<Long> chapterIds = new ArrayList<>(1);
        // A template id takes precedence: all chapters of that template are queried from
        // fidm_chapter. Otherwise the single chapter id is used, if it is valid.
        if (LongUtil.isvalidLong(input.getTemplateId())) {
            chapterIds = QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template",
                    "=", input.getTemplateId()).toArray()).stream()
                    .map(m -> m.getLong("id")).collect(Collectors.toList());
        } else if (LongUtil.isvalidLong(input.getChapterId())) {
            chapterIds.add(input.getChapterId());
        }

        if (chapterIds.size() > 0) {
            PreviewSaveResult recent = WordDataSaveHelper.gePreviewSaveResultByChapterId(input.getDmModelId(), chapterIds);
            // For each saved dimension that has members, the F7 item with the same field id gets
            // only the first saved member as its preselection.
            if (recent != null && recent.getDimensionInfos().size() > 0) {
                for (DimensionInfo recentItem : recent.getDimensionInfos()) {
                    if (recentItem.getMembers().size() > 0) {
                        ModelExtendF7ItemInput f7ItemInput = singleInput.getF7Items().stream().filter(m -> recentItem.getId().equals(m.getFieldId()))
                                .findFirst().orElse(null);
                        if (f7ItemInput != null) {
                            List<EMRMemberDisplayInfo> members = new ArrayList<>(1);
                            members.add(EMRMemberHelper.emrMemberDisplayInfoConvertTo(recentItem.getMembers().get(0)));
                            f7ItemInput.setMembers(members);
                        }
                    }
                }
            }
        }
    }

    protected void initF7Area(ModelExtendF7Input input) {
        // The child form is built from the F7 input and is embedded in the domain panel instead of
        // opening as a separate window.
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey(DOMAINPANEL);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id comes from the page cache helper, keyed by the child form id.
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), lsp.getFormId(), true));
        this.getView().showForm(lsp);
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Each value from the helper carries a field id and its members. The members are converted
        // and cached for that field, replacing any earlier selection.
        EMRF7Helper.receiveMessage(context, f7ItemValue -> setSingleMemberList(f7ItemValue.getFieldId(),
                EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers())));
        return new EpbsOperationResult();
    }

    protected void save() {
        PreviewFormParam formParam = getFormInputParam();
        if (formParam == null) {
            return;
        }

        Long emrBizModelId = getEMRBizModelId();
        // A business model must be selected before any field can be resolved.
        if (!LongUtil.isvalidLong(emrBizModelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "EMR_Plugin_08", "epm-far-formplugin"));
        }

        // The model display info is rebuilt from the business model that is selected now, so it
        // overrides anything the caller passed in.
        formParam.setModelDisplayInfoEx(EMRReportHelper.getPreviewModelInfoEx(formParam.getDmModelId(), getEMRBizModelId()));
        ModelDisplayInfoEx displayInfo = formParam.getModelDisplayInfoEx();
        // These field beans translate each F7 item's field id into the field number used as the
        // map key.
        List<EMRFieldDisplayInfo> fieldDisplayInfos = EMRFieldHelper.getFieldBeans(displayInfo.getModelDisplayInfo().getId(),
                displayInfo.getEmrBizModel());

        // F7选的值加入数据集的过滤里
        Map<String, DimMemberInfo> memberMap = new LinkedHashMap<>(100);
        ModelExtendF7Input f7Input = getSingleF7Input();
        // Every F7 item needs at least one cached member; a single empty field aborts the whole
        // save with an error.
        for (ModelExtendF7ItemInput item : f7Input.getF7Items()) {
            List<DimMemberInfo> memberInfos = getSingleMemberList(item.getFieldId());
            if (memberInfos.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择查询过滤参数成员。", "EMR_Dataset_5", "epm-far-business"));
            }

            // Only the first member of each field is used, and fields without a matching bean are
            // skipped. For example, field 1001 numbered Year with members [M1, M2] adds Year→M1.
            EMRFieldDisplayInfo fieldDisplayInfo = EMRFieldHelper.getFieldBean(fieldDisplayInfos, item.getFieldId());
            if (fieldDisplayInfo != null && memberInfos.size() > 0) {
                memberMap.put(fieldDisplayInfo.getNumber(), memberInfos.get(0));
            }
        }

        // The form parameter and the member map travel together to the parent, and the dialog
        // closes only after the data has been returned.
        PreviewTaskInput previewTaskParam = new PreviewTaskInput();
        previewTaskParam.setFormParam(formParam);
        previewTaskParam.setMemberMap(memberMap);
        returnDataToParent(previewTaskParam);
        getView().close();
    }
}
