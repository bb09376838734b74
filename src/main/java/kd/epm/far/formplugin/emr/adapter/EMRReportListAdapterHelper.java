/*
 * Drives the report list's EMR domain combo and member filter area, and turns the chosen members
 * into a report filter. setEMRBizModelComboEdit fills the "emrdomain" combo and selects its first
 * item. When that value changes, initF7 rebuilds the F7 items for the selected business model,
 * clears their cached member selections, shows the filter area and caches the F7 input. getQFilter
 * later reads that cached input and each field's cached members to narrow report ids. All of this
 * state lives in the plugin's page cache under F7ITEMINPUT_KEY and "preview_emr_single_member_"
 * plus a field id, so initF7 must run before getQFilter can filter by members.
 */
package kd.epm.far.formplugin.emr.adapter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dto.EMRBizModelInfo;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRMemberPermInput;
import kd.epm.far.business.emr.dto.EMRModelDomainDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.disclosure.report.ReportListPlugin;

import org.apache.commons.collections.CollectionUtils;

public class EMRReportListAdapterHelper {
    /**
     * Key of the domain combo control and of the model property whose changes propertyChanged
     * reacts to.
     */
    public static final String EMRDOMAIN = "emrdomain";
    /**
     * Page cache key for the serialized ModelExtendF7Input; setSingleF7Input writes it and
     * getSingleF7Input reads it.
     */
    protected static final String F7ITEMINPUT_KEY = "preview_emr_single_f7iteminput";

    /**
     * Other property changes are ignored. initF7 runs before the list refresh so that the cached
     * F7 input and the cleared member selections already match the new domain when rows reload.
     */
    public static void propertyChanged(ReportListPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(EMRDOMAIN.equals(name)) {
            initF7(plugin, plugin.getDMModelId());
            plugin.refreshBillList(true);
        }
    }
    /**
     * Each combo item is labelled with a domain name, and its value is the id of that domain's
     * first business model as a string, which getEMRBizModel later parses back to a Long.
     */
    public static void setEMRBizModelComboEdit(AbstractFormPlugin plugin, Long dmModelId) {

        ComboEdit comboEdit = (ComboEdit) plugin.getControl(EMRDOMAIN);
        List<EMRModelDomainDisplayInfo> bizModelInfos = EMRDataReader.getModelDomains(dmModelId);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(bizModelInfos.size());
        // With no domains the combo is cleared and no default value is set.
        if(CollectionUtils.isEmpty(bizModelInfos)) {
            comboEdit.setComboItems(items);
            return;
        }

        for(EMRModelDomainDisplayInfo data: bizModelInfos) {
            // Domains without business models get no combo item, so the combo can have fewer items
            // than there are domains.
            if(data.getBizModelInfos().size()>0) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getBizModelInfos().get(0).getId().toString()));
            }
        }
        comboEdit.setComboItems(items);

        if (items.size() > 0) {
            // 默认值第一个
            plugin.getView().getModel().setValue(EMRDOMAIN, items.get(0).getValue());
        }
    }
    /**
     * Returns null when the combo is empty or the id it holds matches no business model; otherwise
     * it returns the id of the model found by EMRDataReader.getBizModel.
     */
    protected static Long getEMRBizModel(AbstractFormPlugin plugin, Long modelId) {
        String ebdataset = DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(EMRDOMAIN));
        if (StringUtils.isEmpty(ebdataset)) {
            return null;
        }

        EMRBizModelInfo emrBizModelInfo = EMRDataReader.getBizModel(TypeUtils.convertValueToLong(ebdataset));
        if(emrBizModelInfo!=null) {
            return emrBizModelInfo.getId();
        }
        return null;
    }
    /**
     * When the display info is null, the area is still shown and cached, but with an empty item
     * list.
     */
    public static void initF7(AbstractFormPlugin plugin, Long modelId) {
        Long bizModelId = getEMRBizModel(plugin,modelId);
        List<ModelExtendF7ItemInput> f7SingleItems = new ArrayList<>(10);
        ModelDisplayInfoEx displayInfo =  EMRDataReader.getModelInfoEx(modelId, bizModelId, false);
        if(displayInfo != null) {
            List<EMRFieldDisplayInfo> mainFields = EMRFieldHelper.getMainFieldBeans(modelId, bizModelId);
            for(EMRFieldDisplayInfo field : mainFields) {
                // Fields without a valid dimension id get no F7 item and their cached selection is
                // left untouched.
                if(!LongUtil.isvalidLong(field.getDimensionId())) {
                    continue;
                }

                ModelExtendF7ItemInput f7ItemInput = new ModelExtendF7ItemInput(field.getId(), field.getName(), true, false,
                        new ArrayList<>(1), F7StyleEnum.ReportList.getIndex());
                f7SingleItems.add(f7ItemInput);

                // An empty list makes setSingleMemberList remove the cache key, so earlier member
                // picks for this field stop filtering.
                setSingleMemberList(plugin,field.getId(), new ArrayList<>(1));
            }
        }

        ModelExtendInfo extendInfo = new ModelExtendInfo(modelId, bizModelId);
        ModelExtendF7Input singleInput = new ModelExtendF7Input(extendInfo, f7SingleItems);
        initF7Area(plugin, singleInput);
        setSingleF7Input(plugin,singleInput);
    }

    /**
     * Opens the "emr_f7_area" form inside the "f7area" container and passes the F7 input through
     * the form parameter; the page id comes from InteractivePageUtil using this plugin's page
     * cache.
     */
    protected static void initF7Area(AbstractFormPlugin plugin, ModelExtendF7Input input) {
        FormShowParameter lsp =  DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey("f7area");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);

        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        plugin.getView().showForm(lsp);
    }



    /**
     * Returns an empty list, not null, for an invalid id or when nothing is cached, so callers can
     * test size() directly.
     */
    public static List<DimMemberInfo> getSingleMemberList(AbstractFormPlugin plugin, Long fieldOrDimId) {
        if(!LongUtil.isvalidLong(fieldOrDimId)) {
            return new ArrayList<>(1);
        }
        String key = "preview_emr_single_member_" + fieldOrDimId;
        String data = plugin.getPageCache().get(key);
        if(StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        return (List<DimMemberInfo>) ObjectSerialUtil.deSerializedBytes(data);
    }

    /**
     * A null input removes the cached entry, so getSingleF7Input returns null afterwards.
     */
    protected static void setSingleF7Input(AbstractFormPlugin plugin, ModelExtendF7Input f7Input) {
        if(f7Input == null) {
            plugin.getPageCache().remove(F7ITEMINPUT_KEY);
        }
        else {
            plugin.getPageCache().put(F7ITEMINPUT_KEY, ObjectSerialUtil.toByteSerialized(f7Input));
        }
    }
    public static ModelExtendF7Input getSingleF7Input(AbstractFormPlugin plugin) {

        String data = plugin.getPageCache().get(F7ITEMINPUT_KEY);
        if(StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelExtendF7Input) ObjectSerialUtil.deSerializedBytes(data);
    }
    /**
     * A null or empty list removes the key instead of storing an empty list, which keeps the cache
     * limited to fields that have a selection.
     */
    public static void setSingleMemberList(AbstractFormPlugin plugin, Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
        if(!LongUtil.isvalidLong(fieldOrDimId)) {
            return;
        }
        String key = "preview_emr_single_member_" + fieldOrDimId;
        if(selectedMembers == null || selectedMembers.size() == 0) {
            plugin.getPageCache().remove(key);
        }
        else {
            plugin.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }
    }

    /**
     * Returns null when no business model filter applies, when templateIds is empty, or when no F7
     * input is cached. It returns an always-false filter when no report matches the model,
     * business models and templates. Otherwise it returns an id-in filter built by narrowing the
     * report ids field by field.
     */
    public static QFilter getQFilter(AbstractFormPlugin plugin, Long modelId, Set<Long> templateIds) {
        QFilter bizModelQfiter = getBizModelFilter(plugin, modelId);
        if(bizModelQfiter == null) {
            return null;
        }
        if(templateIds.size() ==0) {
            return null;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(bizModelQfiter);
        qFilter.and(new QFilter("template.id", "in", templateIds));
        DynamicObjectCollection reportDys = QueryServiceHelper.query("fidm_report", "id"
                , qFilter.toArray());
        // These ids are the starting set that each field with selected members narrows further.
        List<Long> reportIds = reportDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        if(reportDys.size() ==0) {
            //找不到任何报告，返回一个错误filter确保看不到任何行
            return new QFilter("1", "!=", 1);
        }

        // Resolved again here because the member permission input needs the business model id.
        Long bizModelId = getEMRBizModel(plugin, modelId);


        ModelExtendF7Input f7Input = getSingleF7Input(plugin);
        if(f7Input == null) {
            return null;
        }

        // Each field with members keeps only the reports that have a dim row with one of that
        // field's member ids. Example: reports {1,2,3}; field A matches rows for reports 1 and 3,
        // giving {1,3}; field B then matches only report 3, giving {3}. Fields with no selection
        // leave the set unchanged.
        for(ModelExtendF7ItemInput input : f7Input.getF7Items()) {
            List<DimMemberInfo> selectedMembers = getSingleMemberList(plugin,input.getFieldId());
            if(selectedMembers.size() == 0) {
                continue;
            }

            EMRMemberPermInput memberInput = new EMRMemberPermInput();
            memberInput.setModelId(modelId);
            memberInput.setBizModelId(bizModelId);
            memberInput.setFieldId(input.getFieldId());
            memberInput.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(selectedMembers));

            List<Long> memeberIds = EMRMemberHelper.getDimSimpleItemByIds(memberInput);
            QFilter dimsFilter = new QFilter("report.id", "in", reportIds);
            dimsFilter.and(new QFilter("dimmemberid", "in", memeberIds));

            DynamicObjectCollection dims = QueryServiceHelper.query("fidm_report_dim", "report.id",
                    dimsFilter.toArray());
            // The next field queries against this already narrowed set, so the selections of all
            // fields combine as an AND.
            reportIds = dims.stream().map(m -> m.getLong("report.id")).collect(Collectors.toList());
        }
        return new QFilter("id", "in", reportIds);
    }
    /**
     * 获取模板业务数据的Filter
     */
    protected static QFilter getBizModelFilter(AbstractFormPlugin plugin, Long modelId) {
        // The filter spans every business model in the selected model's business domain, not just
        // the selected one. Example: if the selected model's domain also holds models numbered X
        // and Y, the result is ebdataset in [X, Y]. It returns null when nothing is selected or
        // the selection is not among this model's business models.
        Long bizModelId = getEMRBizModel(plugin,modelId);
        if(!LongUtil.isvalidLong(bizModelId)) {
            return null;
        }
        List<EMRBizModelInfo> bizModelInfos = EMRDataReader.getBizModels(modelId);
        EMRBizModelInfo bizModelInfo = bizModelInfos.stream().filter(m -> m.getId().equals(bizModelId))
                .findFirst().orElse(null);
        if(bizModelInfo== null) {
            return null;
        }

        List<String> bizModelNumbers = bizModelInfos.stream().filter(m -> m.getBusinessDomainId().equals(bizModelInfo.getBusinessDomainId()))
                .map(m -> m.getNumber()).collect(Collectors.toList());
        return new QFilter("ebdataset", "in", bizModelNumbers);
    }
}
