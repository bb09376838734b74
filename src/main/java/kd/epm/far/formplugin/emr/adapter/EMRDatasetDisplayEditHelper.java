/*
 * Static helpers for the dataset display form when its source is an EMR model. They fill the
 * "emrbizmodel" combo with the business models of the system chosen in "modelselect" and select
 * one. initArea then opens the embedded detail form "fidm_dataset_detail_emr" in the "mypagepanel"
 * container, and saveToEvent sends a save request to that embedded page. A page-cache flag,
 * "emr_dataset_firstinit", records that the detail form was opened once, so later openings build
 * input for a new dataset instead of reloading the stored one. openBaseInfoPage separately opens
 * the modal base-info form for an existing EMR dataset.
 */
package kd.epm.far.formplugin.emr.adapter;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.emr.adapter.EMRDatasetAdapterHelper;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetEditFormInput;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetSaveInput;
import kd.epm.far.business.emr.dataset.edit.dto.EMRSaveRequest;
import kd.epm.far.business.emr.dto.EMRBizModelInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dataset.AbstractDatasetDisplayPlugin;
import kd.epm.far.formplugin.common.dataset.DataSetDisplayPlugin;

import org.apache.commons.collections.CollectionUtils;

public class EMRDatasetDisplayEditHelper {
    /**
     * Only the string "1" counts as initialised; an absent cache entry yields false.
     */
    protected static boolean getHadInit(AbstractDatasetDisplayPlugin plugin) {
        return "1".equalsIgnoreCase(plugin.getPageCache().get("emr_dataset_firstinit"));
    }

    protected static void setHadInit(AbstractDatasetDisplayPlugin plugin, boolean isFirst) {
        // Stored as "1" or "0" because the page cache holds strings.
        plugin.getPageCache().put("emr_dataset_firstinit", isFirst ? "1" : "0");
    }


    /**
     * 初始化
     * @return 业务模型Id
     */
    public static Long init(DataSetDisplayPlugin plugin) {
        // 设置默认业务模型
        Long bizModelId = null;

        IDataModel iDataModel = plugin.getView().getModel();
        String dataSrcType = (String) iDataModel.getValue("sourcefrom");
        // A default is chosen only for an EMR source with a system selected; otherwise the method
        // returns null and no business model is set.
        if(DataSrcTypeEnum.EMR_MODEL.getType().equals(dataSrcType) && Objects.nonNull(iDataModel.getValue("modelselect"))) {
            // The selected system is held as a numeric string, for example "123", which is parsed
            // to the id 123.
            Long dataSrcId = Long.parseLong((String) iDataModel.getValue("modelselect"));
            List<EMRBizModelInfo> bizModelInfos = EMRDataReader.getBizModels(dataSrcId);
            if(bizModelInfos.size() > 0) {
                // The first business model returned becomes the default.
                bizModelId = bizModelInfos.get(0).getId();
            }
        }

        // The combo is rebuilt before a value is set, so the chosen number is among its items.
        buildEMRBizModelCombo(plugin);

        if (LongUtil.isvalidLong(bizModelId)) {
            // Passing true also opens the detail form for the default model.
            setBizModel(plugin, bizModelId, true);
        }

        return bizModelId;
    }

    /**
     * 切换数据源-构建业务模型下拉框
     */
    public static void buildEMRBizModelCombo(DataSetDisplayPlugin plugin) {
        IDataModel iDataModel = plugin.getView().getModel();
        String dataSrcType = (String) iDataModel.getValue("sourcefrom");
        if(DataSrcTypeEnum.EMR_MODEL.getType().equals(dataSrcType)) {
            if (Objects.nonNull(iDataModel.getValue("modelselect"))) {
                Long dataSrcId = Long.parseLong((String) iDataModel.getValue("modelselect"));
                setEMRBizeModelComboEdit(plugin, dataSrcId);
            } else {
                setEMRBizeModelComboEdit(plugin, null);
            }
            // Any rebuild of the combo for an EMR source also clears this cache entry.
            plugin.getPageCache().remove("existextednmodelitem");
        }
    }


    /**
     * Items use the business model name as caption and its number as value, which is why
     * setBizModel and initArea work with the number, not the id.
     */
    private static void setEMRBizeModelComboEdit(DataSetDisplayPlugin plugin,Long dataSrcId) {
        ComboEdit comboEdit = (ComboEdit) plugin.getControl("emrbizmodel");
        if (LongUtil.isvalidLong(dataSrcId)) {
            List<EMRBizModelInfo> bizModelInfos = EMRDataReader.getBizModels(dataSrcId);
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(bizModelInfos.size());

            // A system with no business models gets an empty item list, while an invalid id clears
            // the items with null.
            if (CollectionUtils.isEmpty(bizModelInfos)) {
                comboEdit.setComboItems(items);
                return;
            }

            for (EMRBizModelInfo data : bizModelInfos) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(null);
        }
    }


    /**
     * 设置业务模型
     * @param bizModelId 业务模型Id
     */
    public static void setBizModel(DataSetDisplayPlugin plugin, Long bizModelId, boolean createPage) {
        // 设置默认业务模型
        if (LongUtil.isvalidLong(bizModelId)) {
            IDataModel iDataModel = plugin.getView().getModel();
            EMRBizModelInfo bizModelInfo = EMRDataReader.getBizModel(bizModelId, false);
            // An unknown business model id leaves the combo value unchanged and opens no form.
            if (bizModelInfo != null) {
                iDataModel.setValue("emrbizmodel", bizModelInfo.getNumber());

                // 加载动态的信息
                if(createPage) {
                    initArea(plugin);
                }
            }
        }
    }

    /**
     * 初始化动态数据集
     */
    public static void initArea(DataSetDisplayPlugin plugin) {
        IDataModel iDataModel = plugin.getView().getModel();
        String emrBizModelVal = DisclosureFormHelper.getFormControlValueStr(iDataModel.getValue("emrbizmodel"));
        // With no business model selected there is nothing to show, so the detail form is not
        // opened.
        if (StringUtils.isEmpty(emrBizModelVal)) {
            return;
        }

        Long currentModelId = (Long) plugin.getView().getFormShowParameter().getCustomParam("dmmodel_id");
        String dataSetType = (String) plugin.getView().getFormShowParameter().getCustomParam("dataset_type");
        boolean isCopy = TypeUtils.convertValueToBool(plugin.getView().getFormShowParameter().getCustomParam("isCopy"), false);

        // 数据集Id
        Long datasetId = TypeUtils.convertValueToLong(plugin.getView().getFormShowParameter().getCustomParam("dataset_id"));

        EMRDatasetEditFormInput formInput = null; // 初始化数据集编辑数据

        if (getHadInit(plugin)) {
            // After the first opening the stored dataset is ignored. For example, editing dataset
            // 1001 first loads 1001, but switching the business model reopens the form as a new
            // dataset built from the current selections.
            datasetId = 0L;
        }

        // Only a non-copy with a valid id edits the stored dataset; a copy passes its source id as
        // the last argument, and a new dataset passes null.
        if (!isCopy && LongUtil.isvalidLong(datasetId)) {
            formInput = new EMRDatasetEditFormInput(datasetId);
        } else {
            // 新增数据集
            Long modelSelectId = LongUtil.toLong(iDataModel.getValue("modelselect"));
            ModelDisplayInfoEx modelDisplayInfoEx = EMRDataReader.getModelInfoEx(modelSelectId, emrBizModelVal, true);
            // 初始化数据集编辑数据
            formInput = new EMRDatasetEditFormInput(currentModelId, modelDisplayInfoEx, dataSetType, isCopy?datasetId:null);
        }

        FormShowParameter lsp = DisclosureFormHelper.createFormParam(formInput);
        lsp.setFormId("fidm_dataset_detail_emr");
        lsp.getOpenStyle().setTargetKey("mypagepanel");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(),true));
        plugin.getView().showForm(lsp);

        // The flag is set only after the form has been shown, so an earlier return leaves it
        // unset.
        setHadInit(plugin, true);
    }

    /**
     * 保存界面操作
     */
    public static boolean saveToEvent(AbstractDatasetDisplayPlugin plugin) {
        IDataModel iDataModel = plugin.getView().getModel();

        // 数据源类型
        String dataSrcType = DisclosureFormHelper.getFormControlValueStr(iDataModel.getValue("sourcefrom"));
        // False tells the caller this helper did not handle the save, leaving non-EMR sources to
        // other code.
        if(!Objects.equals(dataSrcType, DataSrcTypeEnum.EMR_MODEL.getType())) {
            return false;
        }

        // 当前嵌套的模型id
        Long currentModelId = (Long) plugin.getView().getFormShowParameter().getCustomParam("dmmodel_id");
        // 数据集Id
        Long datasetId = TypeUtils.convertValueToLong(plugin.getView().getFormShowParameter().getCustomParam("dataset_id"));

        Long emrModelId = DisclosureFormHelper.getFormControlValueLong(iDataModel.getValue("modelselect"));
        String emrBizModelVal = DisclosureFormHelper.getFormControlValueStr(iDataModel.getValue("emrbizmodel"));

        // 复制按钮
        boolean isCopy = TypeUtils.convertValueToBool(plugin.getView().getFormShowParameter().getCustomParam("isCopy"), false);

        // A missing system or business model aborts the save with a business exception carrying
        // the user message.
        if (!LongUtil.isvalidLong(emrModelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EMR_Plugin_01", "epm-far-formplugin"));
        } else if (StringUtils.isEmpty(emrBizModelVal)) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "EMR_Plugin_02", "epm-far-formplugin"));
        }

        // The combo holds the business model number, so it is resolved back to a record to get the
        // id the request needs.
        EMRBizModelInfo bizModelInfo = EMRDataReader.getBizModelByNumber(emrModelId, emrBizModelVal, true);

        EMRSaveRequest saveRequest = new EMRSaveRequest();
        saveRequest.setDsId(datasetId);
        saveRequest.setDmModelId(currentModelId);
        saveRequest.setEmrModelId(emrModelId);
        saveRequest.setEmrBizmodelId(bizModelInfo.getId());
        // A copy is saved as a new dataset: copying 1001 sends dsId 0 and copyDsId 1001.
        if (isCopy) {
            saveRequest.setDsId(0L);
            saveRequest.setCopyDsId(datasetId);
        }

        // The request goes to the embedded detail page by its form id; returning true only means
        // it was sent.
        plugin.sendMessage("fidm_dataset_detail_emr", (IContext) new EpbsContext("event_save_request", saveRequest));
        return true;
    }

    /**
     * 打开编辑界面
     */
    public static boolean openBaseInfoPage(AbstractFormPlugin plugin, Long dsId) {
        // Non-EMR datasets return false so the caller can open its own page for them.
        if (!EMRDatasetAdapterHelper.isEmr(dsId)) {
            return false;
        }

        EMRSaveRequest saveRequest = new EMRSaveRequest();
        saveRequest.setDsId(dsId);
        
        EMRDatasetSaveInput saveInput = new EMRDatasetSaveInput(saveRequest, null);
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(saveInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_dataset_info_emr");
        // The callback uses the form id as its action key, letting the calling plugin recognise
        // this form's close.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dataset_info_emr"));
        plugin.getView().showForm(formShowParameter);
        
        return true;
    }
}
