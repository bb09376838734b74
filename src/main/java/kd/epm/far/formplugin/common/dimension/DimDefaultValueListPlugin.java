/*
 * Drives a list page of per-dimension default values for the model chosen in the "model" field.
 * Choosing a model (at page creation or on a "model" change) runs initModelExtendControl, which
 * stores a ModelDisplayInfoEx in the page cache and shows an extend-control form in FLEXCONTROL.
 * refreshBillList then loads rows from MemberDefaultHelper, fills the entry grid and keeps the
 * same list serialized in the page cache. The edit button maps selected grid rows to dimid values,
 * matches them against that cached list and opens a modal edit form; when that form closes with
 * return data, the list is reloaded, as it is when receiveMessage gets a property-change message
 * from the embedded control.
 */
package kd.epm.far.formplugin.common.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.common.dimension.MemberDefaultHelper;
import kd.epm.far.business.common.dimension.dto.MemberDefaultDisplayDto;
import kd.epm.far.business.common.dimension.dto.MemberDefaultEditInput;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.ModelExtendControlHelper;
import kd.epm.far.business.common.model.extend.dto.ModelExtendControlInput;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

public class DimDefaultValueListPlugin extends AbstractBaseDMListPlugin implements IConsumerService, IPluginProviderService {

    /**
     * Key of the entry grid; it serves as both the control key and the model entity name.
     */
    protected static String ENTRYENTITY = "entryentity";
    /**
     * Container key where the model extend-control form is shown in place.
     */
    protected static final String FLEXCONTROL = "flexcontrol";

    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_EDIT = "btn_edit";
    /**
     * Close-callback action id shared by both edit forms; closedCallBack refreshes only for this
     * id.
     */
    protected static final String ACTION_CLOSE = "action_close";


    /**
     * The extend control is initialised first so the page cache holds the model info before
     * refreshBillList reads it; without a valid model a tip is shown and the grid is not loaded,
     * though the control form is still shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //初始化模型控件
        ModelExtendControlInput modelExtendControlInput = initModelExtendControl();
        if(modelExtendControlInput == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin", new Object[0]));
            return;
        }

        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the model field triggers a reload; other property changes just go to the parent.
        if (name.equals("model")) {
            //初始化模型控件
            ModelExtendControlInput modelExtendControlInput = initModelExtendControl();
            if(modelExtendControlInput == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin", new Object[0]));
                return;
            }
            //列表核心控件 初始化一次
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(Objects.equals(key, BTN_REFRESH)){
            refreshBillList();
        }else if(Objects.equals(key, BTN_EDIT)){
            // getSelectedRowList already shows a tip when nothing is selected, so an empty list
            // simply does nothing here.
            List<Long> ids = getSelectedRowList();
            if(ids.size() > 0){
                openEditPageByIds(ids);
            }
        }
    }

    /**
     * Returns the rows cached by the last refresh, or a new empty list when the cache key is
     * missing.
     */
    protected List<MemberDefaultDisplayDto> getDataList() {
        String data = getPageCache().get("VariableDisplayDtoList");
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        return (List<MemberDefaultDisplayDto>) deSerializedBytes(data);
    }

    /**
     * A null or empty list removes the cache key instead of storing it, so getDataList then
     * returns an empty list rather than older rows.
     */
    protected void setDataList(List<MemberDefaultDisplayDto> list) {
        if(list == null || list.size() == 0){
            getPageCache().remove("VariableDisplayDtoList");
            return ;
        }
        getPageCache().put("VariableDisplayDtoList", toByteSerialized(list));
    }

    /**
     * Maps selected grid row indices to the dimid of the entity at the same index, which holds
     * because refreshBillList fills row i from list element i; e.g. selected rows {0, 2} give the
     * dimid of the first and third entities.
     */
    protected List<Long> getSelectedRowList() {
        List<Long> list = new ArrayList<>(100);
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。", "DimDefaultValueListPlugin_1", "epm-far-formplugin", new Object[0]));
            return list;
        }
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        for (int row : selectRows) {
            DynamicObject dataEntity = dataEntities[row];
            list.add(dataEntity.getLong("dimid"));
        }
        return list;
    }

    protected void openEditPageByIds(List<Long> dimIds) {
        ModelDisplayInfoEx modelDisplayInfoEx = ModelExtendControlHelper.getModelDisplayInfoEx(getPageCache());
        if(modelDisplayInfoEx == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin", new Object[0]));
            return;
        }

        // Matching is done against the cached list, not the grid: dimIds [5, 9] with cached dims
        // 5, 7, 9 give the value objects of 5 and 9 in cached order.
        List<MemberDefaultDisplayDto> list = getDataList();
        List<DimDefaultValueVo> volist = list.stream()
                .filter(m -> dimIds.contains(m.getDimId()))
                .map(m -> m.getDimDefaultValueVo())
                .collect(Collectors.toList());
        // No match, for example when the cache was cleared, is reported like an empty selection.
        if(volist.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。", "DimDefaultValueListPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }

        // EMR models, compared case-insensitively, use the EMR edit form; every other type uses
        // the default one.
        if(DisModelTypeEnum.EMR.getType().equalsIgnoreCase(modelDisplayInfoEx.getModelDisplayInfo().getModeltype())){
            openEditPageV9(modelDisplayInfoEx, volist);
        }else{
            openEditPage(modelDisplayInfoEx, volist);
        }
    }

    /**
     * Passes the model id, the model type from getDisModelType, the value objects as a JSON string
     * and the EB dataset as custom parameters.
     */
    protected void openEditPage(ModelDisplayInfoEx modelDisplayInfoEx, List<DimDefaultValueVo> list) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("far_default_dim_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelDisplayInfoEx.getModelDisplayInfo().getId());
        showParameter.setCustomParam("modeltype", getDisModelType().getType());
        showParameter.setCustomParam("dimVos", JSONObject.toJSONString(list));
        showParameter.setCustomParam("dataset", modelDisplayInfoEx.getEbDataset());
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSE));
        getView().showForm(showParameter);
    }

    protected void openEditPageV9(ModelDisplayInfoEx modelDisplayInfoEx, List<DimDefaultValueVo> list) {
        // Parameters here come from MemberDefaultEditInput through DisclosureFormHelper instead of
        // separate custom params.
        FormShowParameter showParameter = DisclosureFormHelper.createFormParam(new MemberDefaultEditInput(modelDisplayInfoEx, list));
        showParameter.setFormId("fidm_default_dim_edit_emr");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSE));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing the edit form without return data leaves the grid as it is.
        if(ACTION_CLOSE.equalsIgnoreCase(evt.getActionId()) && Objects.nonNull(evt.getReturnData())){
            refreshBillList();
        }
    }

    public EpbsOperationResult receiveMessage(IContext iContext) {
        // Logging sits in its own try so a failure to serialise the message data cannot stop the
        // handling below.
        try {
            log.info("DimDefaultValueListPlugin receiveMessage : " + JSON.toJSONString(iContext.getData()));
        } catch (Exception ex) {
            log.error("DimDefaultValueListPlugin receiveMessage log error", ex);
        }
        try {
            if ("modelextendcontrol_propertychanged".equalsIgnoreCase(iContext.getOpKey())) {
                // The message data string is converted to ModelDisplayInfoEx and stored in the
                // page cache through setModelDisplayInfoExByInc before the reload reads it.
                ModelDisplayInfoEx itemChange = (ModelDisplayInfoEx) DisclosureFormHelper.convertToEntity(iContext.getData().toString(), ModelDisplayInfoEx.class);
                ModelExtendControlHelper.setModelDisplayInfoExByInc(getPageCache(), itemChange);
                refreshBillList();
            }
        } catch (KDBizException kdBizException) {
            // Business errors show as tips and other errors are logged with a generic message; in
            // every case a new EpbsOperationResult is returned.
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "ModelCreatePlugin_1", "epm-far-formplugin", new Object[0]));
            log.error("DimDefaultValueListPlugin receiveMessage fail", ex);
        }
        return new EpbsOperationResult();
    }

    /**
     * Reads the model info cached by initModelExtendControl or receiveMessage and reloads the grid
     * from it; business exceptions become tips and all others are rethrown.
     */
    protected void refreshBillList() {
        try {
            // This empty list is replaced by the helper's result on the next line.
            List<MemberDefaultDisplayDto> list = new ArrayList<>(1);
            ModelDisplayInfoEx modelExInfo = ModelExtendControlHelper.getModelDisplayInfoEx(getPageCache());
            list = MemberDefaultHelper.getList(modelExInfo);
            refreshBillList(list);

        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Rebuilds the grid and the cached list from the given rows.
     */
    protected void refreshBillList(List<MemberDefaultDisplayDto> list) {
        try {

            AbstractFormDataModel iModel = (AbstractFormDataModel) getView().getModel();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
            // Row values are written between beginInit and endInit, and setDataChanged(false)
            // afterwards keeps the reload from marking the page as changed.
            iModel.beginInit();
            // Existing rows are deleted first, so the grid ends up with exactly the list's rows;
            // an empty list leaves it empty.
            iModel.deleteEntryData(ENTRYENTITY);
            int rowSize = list.size();
            if(rowSize > 0){
                // Rows are created in one batch, then row i is filled from list element i, which
                // keeps grid index and list index aligned.
                iModel.batchCreateNewEntryRow(ENTRYENTITY, rowSize);
                for(int i = 0; i < list.size(); i++){
                    MemberDefaultDisplayDto displayDto = list.get(i);
                    getModel().setValue("dimid", displayDto.getDimId(), i);
                    getModel().setValue("name", displayDto.getName(), i);
                    getModel().setValue("defaultvalue", displayDto.getDefaultCur(), i);
                    getModel().setValue("defaultcurs", displayDto.getDefaultCurs(), i);
                    getModel().setValue("modifior", displayDto.getModifiorName(), i);
                    getModel().setValue("modifytime", displayDto.getModifytime(), i);
                }
            }
            iModel.endInit();
            iModel.setDataChanged(false);
            // Returning to page 1 and clearing entry state drops the earlier selection so old row
            // indices do not point at new rows.
            entryGrid.setPageIndex(1);
            entryGrid.clearEntryState();
            this.getView().updateView(ENTRYENTITY);

            // The cache is written after the grid so both hold the same rows; an empty list clears
            // the cache.
            setDataList(list);
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns null when the model field has no valid id, after clearing the cached model info;
     * callers treat null as "no model chosen".
     */
    protected ModelExtendControlInput initModelExtendControl() {
        ModelExtendControlInput input = null;
        Long dmModelId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue("model"));
        if (LongUtil.isvalidLong(dmModelId)) {
            ModelDisplayInfoEx modelInfoEx = ModelExtendControlHelper.createModelDisplayInfoEx(dmModelId);
            input = new ModelExtendControlInput(modelInfoEx, "far_default_dim_list");
            ModelExtendControlHelper.setModelDisplayInfoEx(getPageCache(), modelInfoEx);
        } else {
            ModelExtendControlHelper.setModelDisplayInfoEx(getPageCache(), null);
        }
        // The control form is shown in both cases, with a null input when no model is chosen,
        // inside FLEXCONTROL using a page id from InteractivePageUtil.getPageIdAndCache.
        FormShowParameter lsp = DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("fidm_model_extendcontrol");
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), lsp.getFormId(), true));
        lsp.getOpenStyle().setTargetKey(FLEXCONTROL);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        getView().showForm(lsp);
        return input;
    }
}
