/*
 * Form for creating a model from a template list. Changing selectmodel makes refrehList load the
 * matching ModelDisplayInfo rows through ModelCreateHelper, write them into the entry grid and
 * cache the same list, serialized, in the page cache. The save button takes the first selected
 * row's id and finds the cached entry with that id. It saves the entry through ModelCreateHelper
 * for the application that ModelUtil resolves, returns the id to the parent and closes.
 */
package kd.epm.far.formplugin.common.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelCreateHelper;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;

/**
 * 创建体系
 *
 */
public class ModelCreatePlugin  extends AbstractBaseFormPlugin {

    protected static final String SELECTMODEL = "selectmodel";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refrehList();
        // The emrmodel control is hidden only when the app is FAR; the app number is compared
        // case-insensitively.
        if (ApplicationTypeEnum.FAR.getAppnum().equalsIgnoreCase(this.getBizAppId())) {
            getView().setVisible(false, "emrmodel");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        switch (key){
            // Changing the template type reloads the grid; every other property is ignored.
            case SELECTMODEL:
                refrehList();
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case(BTN_SAVE):
                save();
                break;
            default:
        }
    }


    protected void setMemberList(List<ModelDisplayInfo> modelList)
    {
        // An empty list removes the cache key, so getMemberList later returns an empty list
        // instead of stale rows.
        if (modelList == null || modelList.size() == 0)
        {
            getPageCache().remove("ModelCreateDisplayInfo_List");
            return;
        }

        // save relies on this cached copy, not on the grid, to get the selected row's full
        // details.
        getPageCache().put("ModelCreateDisplayInfo_List", this.toByteSerialized(modelList));

    }

    protected List<ModelDisplayInfo> getMemberList()
    {
        String data = getPageCache().get("ModelCreateDisplayInfo_List");


        if (StringUtils.isEmpty(data))
        {
            // Empty when nothing has been cached, so save then shows the selection tip.
            return new ArrayList<>(1);
        }

        return (List<ModelDisplayInfo>) this.deSerializedBytes(data);

    }


    protected void refrehList(){

        String modelType = DisclosureFormHelper.getFormControlValueStr(getModel().getValue(SELECTMODEL));
        refrehList (modelType);
    }

    protected void refrehList (String modelType){

        final List<ModelDisplayInfo> modelList = ModelCreateHelper.getList(modelType);
        refrehList (modelList);

    }

    protected void refrehList (List<ModelDisplayInfo> modelList){

        // Rebuilds the grid: between beginInit and endInit, the old rows are deleted and the new
        // rows, each with id, number and name, are added in one batch. updateView then redraws the
        // grid, and the list is cached for save.
        final AbstractFormDataModel iModel = (AbstractFormDataModel) this.getView().getModel();
        this.getView().getModel().beginInit();
        final TableValueSetter vs = new TableValueSetter(new String[0]);

        vs.addField("modelid", new Object[0]);
        vs.addField("modelnumber", new Object[0]);
        vs.addField("modelname", new Object[0]);
        for (final ModelDisplayInfo relation : modelList) {
            vs.addRow(new Object[]{relation.getId(), relation.getNumber(), relation.getName()});
        }
        // Existing rows are deleted first, so a new template type replaces the rows rather than
        // adding to them.
        iModel.deleteEntryData(ENTRYENTITY);
        iModel.batchCreateNewEntryRow(ENTRYENTITY, vs);
        this.getView().getModel().endInit();
        getView().updateView(ENTRYENTITY);
        setMemberList(modelList);

    }


    protected Long getSelectRow() {
        final EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        final int[] selectRows = entryGrid.getSelectRows();
        // Returns 0 when nothing is selected. With several rows selected only the first index in
        // the array counts; for example, selection {2, 5} yields row 2's model id.
        if (selectRows == null || selectRows.length == 0) {
            return 0L;
        }

        List<Long> modelIds = new ArrayList<>(selectRows.length);
        for (final int rIndex : selectRows) {
            final Long modelid = DisclosureFormHelper.getFormControlValueLong(this.getModel().getValue("modelid", rIndex));;
            modelIds.add(modelid);
        }
        if (modelIds.size() == 0)
        {
            return 0l;
        }

        return modelIds.get(0);
    }


    protected void save() {
        try {

            final Long selectId= getSelectRow();
            if (!LongUtil.isvalidLong(selectId))
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportListPlugin_1", "epm-far-formplugin", new Object[0]));
                return;

            }

            final List<ModelDisplayInfo> getMemberList = getMemberList();

            // The id must also appear in the cached list. A grid row with no match in the cache
            // gets the same selection tip.
            ModelDisplayInfo displayInfo = getMemberList.stream().filter(m -> m.getId().equals(selectId)).findFirst().orElse(null);
            if (displayInfo == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportListPlugin_1", "epm-far-formplugin", new Object[0]));
                return;
            }

            ApplicationTypeEnum appEnum = ModelUtil.queryApp(getView());

            // Saves under the current user, then passes the selected id back to the parent and
            // closes. None of this happens if saving throws.
            ModelCreateHelper.saveModel(appEnum, displayInfo, RequestContext.get().getCurrUserId());
            this.returnDataToParent(displayInfo.getId());
            this.getView().close();

        }
        catch (KDBizException kdBizException)
        {
            getView().showTipNotification(kdBizException.getMessage());
        }
        catch (Exception ex)
        {
            log.error("ModelCreatePlugin save fail",ex);
            getView().showErrorNotification(ResManager.loadKDString("创建体系失败，请联系管理员。", "ModelCreatePlugin_0", "epm-far-formplugin", new Object[0]));
        }

    }



}
