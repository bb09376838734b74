/*
 * Lists the integration data source records that belong to the model held in the dmmodel field.
 * When new data is created, the app ID is reset if missing, the current model ID is written into
 * dmmodel, the model is checked with any failure shown as a tip, and the list is reloaded. A later
 * change to dmmodel repeats the check. setFilter narrows the list query to that model, or to no
 * rows when no valid model exists. A hyperlink click opens bcm_isngmodel modally in edit mode for
 * the clicked row, while double-click opens nothing.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * 集成数据源列表插件
 */
public class ISNgModelListPlugin  extends AbstractBaseDMListPlugin {

    /**
     * Control keys of the list grid and toolbar; they must match the form's layout for getControl
     * to find them.
     */
    private static final String ctl_billlist = "billlistap";
    private static final String ctl_toolbar = "toolbarap";


    @Override
    public void initialize() {

        // Restores the app ID before base initialization runs so the base setup sees it; the same
        // guard repeats in afterCreateNewData.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            DisclosureFormHelper.resetAppId(this.getView());
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ctl_toolbar);
        BillList billList = this.getView().getControl(ctl_billlist);
        billList.addHyperClickListener(this::billListHyperLinkClick);
        billList.addSetFilterListener(this::setFilter);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            DisclosureFormHelper.resetAppId(this.getView());
        }
        super.afterCreateNewData(e);


        setValue("dmmodel",getDMModelId());


        // The check runs only for an ID that LongUtil.isvalidLong accepts; a failed check only
        // shows a tip and the list still refreshes.
        if( LongUtil.isvalidLong(getDMModelId())){
            ResultInfo resultInfo = new ModelStrategyEx(getDMModelId()).getModel().checkModel();
            if(!resultInfo.isSuccess()){
                getView().showTipNotification(resultInfo.getMessage());
            }
        }

        refreshBillList();

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }



    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long dmModelId = getDMModelId();
        if( LongUtil.isvalidLong(dmModelId)){
            // Keeps only rows whose model.id equals the current model ID, e.g. model 100 shows
            // just that model's sources.
            QFilter qFilter = new QFilter("model.id","=", dmModelId);
            e.getQFilters().add(qFilter);
        }else{
            //没有有效模型时加一个恒假条件，列表不显示任何数据
            QFilter qFilter = new QFilter("1","!=", 1);
            e.getQFilters().add(qFilter);
        }
    }


    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        //双击禁止打开
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_refresh is handled here; every other toolbar key is left to the base class call
        // above.
        switch (key) {
            case "btn_refresh":
                refreshBillList();
                break;
            default:

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String key = e.getProperty().getName();

        // The model check repeats only when the changed property is the dmmodel field; any other
        // field change just reloads the list.
        if (Objects.equals(getModelSign(), key)) {

            ResultInfo resultInfo = new ModelStrategyEx(getDMModelId()).getModel().checkModel();
            if(!resultInfo.isSuccess()){
                getView().showTipNotification(resultInfo.getMessage());
            }
        }

        refreshBillList();
    }


    private void refreshBillList() {
        BillList billList = this.getControl(ctl_billlist);
        // Registers setFilter on the list before reloading so the query carries the model filter.
        billList.addSetFilterListener(this::setFilter);
        // 指定排序
        billList.setOrderBy("number");
        billList.refresh();
        billList.clearSelection();
    }


    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The focused row's primary key is read as a Long and passed to the opened form as text
        // under the id parameter, e.g. 123 becomes "123".
        Long selectId = (Long) ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("bcm_isngmodel");
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("集成数据源", "ISNgModelListPlugin_1","epm-far-formplugin", new Object[0]));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("id",selectId +"");

        this.getView().showForm(fsp);
    }

    @Override
    public String getModelSign(){
        return "dmmodel";
    }

}
