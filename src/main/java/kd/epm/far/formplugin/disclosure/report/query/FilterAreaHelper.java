/*
 * Builds and drives the filter area of the report query form: the model selector, the EB dataset
 * combo and a panel of dimension member pickers. initModel takes a model id from the form input or
 * the user's saved choice and hands off to refrehModel, which resets the dataset combo, rebuilds
 * the pickers in the "f7flex" panel, then reloads the tree, the columns and the list. Later form
 * events look up picker metadata by control key through MutipleMemberF7Helper. Other helpers read
 * the chosen model, dataset and members through getDmModelId, getEbdataset and getPageF7Filter.
 * State lives in the plugin's form model and page cache.
 */
package kd.epm.far.formplugin.disclosure.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.dto.MyReportListInput;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;
import kd.epm.far.formplugin.disclosure.report.ReportQueryPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no state of its own; every method works on the form model and page cache of the plugin it
 * is given.
 */
public class FilterAreaHelper {


    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, FilterAreaHelper.class);
    /**
     * Key of the model basedata field; the "id" of its value is the model id used by every method
     * here.
     */
    protected static final String MODEL = "model";
    protected static final String FLEXPANELAP = "f7flex";
    /**
     * Key of the dataset combo, which is shown only for EB models.
     */
    protected static final String EBDATASET = "ebdataset";

    /**
     * Key of the entity picker, which is built as a text box that opens the multi-member selector
     * on click.
     */
    protected static final String ENTITY_F7 = "entity_f7";


    /**
     * 获取模型ID
     * @param plugin
     * @return
     */
    public static Long getDmModelId(ReportQueryPlugin plugin) {
        // Reads the model field value and pulls its "id" through DisclosureFormHelper.
        return DisclosureFormHelper.getFormControlValueLong(plugin.getView().getModel().getValue(MODEL),"id");
    }


    /**
     * 过滤区控件界面赋值
     * @param plugin
     * @param e
     */
    public static void onGetControl(ReportQueryPlugin plugin, OnGetControlArgs e,Element element){

        // With no element the control the form created by default is left in place.
        if(element==null) return;

        String f7sign=e.getKey();
        MutilF7DimsionInfo find = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(plugin, f7sign);
        // Keys that do not belong to a dimension picker are left to the default control.
        if(find==null) return;

        // Multi-value pickers become plain text boxes whose clicks reach the plugin and then
        // click(); single-value pickers get a basedata F7 from the model's dimension F7 factory,
        // limited by the current dataset.
        if(find.isMutil()){

            TextEdit edit=new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(plugin.getView().getModel());
            edit.setView(plugin.getView());
            edit.addClickListener(plugin);
            e.setControl(edit);

        }else {
            BasedataEdit f7 = new ModelStrategyEx(getDmModelId(plugin)).getDimensionF7()
                .createSingleMemberF7(plugin.getView(), plugin, find.getDimensionInfo(), f7sign,null,false,DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(EBDATASET)));

	        e.setControl(f7);

        }

    }

    public static void beforeF7Select(ReportQueryPlugin plugin, BeforeF7SelectEvent beforeF7SelectEvent) {
        // The event source is cast to BasedataEdit, so this is only for basedata F7 fields.
        String dimKey=((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();

        // The model selector itself gets no dimension filtering.
        if(!MODEL.equalsIgnoreCase(dimKey)) {

            Long dmModelId = getDmModelId(plugin);
            ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
            MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(plugin, dimKey);

            List<QFilter> newFilterList = new ArrayList<>(10);

            // Only CM-type models add a permission filter on member "id" for the picker's
            // dimension; other model types pass an empty filter list.
            if(f7DimsionInfo!=null && DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())){
                BcmPermService bcmPermService=new BcmPermService(dmModelId,f7DimsionInfo.getDimensionInfo().getId());
                QFilter filter=bcmPermService.getPermQFilter("id");
                newFilterList.add(filter);
            }

            MutipleMemberF7Helper.createBeforeF7Select(plugin, beforeF7SelectEvent, dmModelId,newFilterList);
        }

    }


    public static void propertyChanged(ReportQueryPlugin plugin, PropertyChangedArgs e) {
        String name=e.getProperty().getName();

        // A model change rebuilds the whole area with no input, so no default members are applied.
        if(MODEL.equals(name)){
            refrehModel(plugin,null);
        }else if(EBDATASET.equals(name)){
            plugin.refreshBillList(true,true);
        }

        // This lookup runs for every changed property, not only after the two branches above.
        MutilF7DimsionInfo f7DimsionInfo=MutipleMemberF7Helper.findMultiDimInfoByF7Sign(plugin, name);
        if(f7DimsionInfo!=null) {

            //多值单字段文本框如果删除，则调用删除
            if (f7DimsionInfo.isMutil()&&(plugin.getView().getModel().getValue(name)==null||plugin.getView().getModel().getValue(name).toString().equals(""))) {
               MutipleMemberF7Helper.clearMultiDimInfoByF7Sign(plugin,name);
            }

            plugin.refreshBillList(true,false);
        }
    }




    public static void click(ReportQueryPlugin plugin, EventObject evt) {

        Control control= (Control)evt.getSource();
        String key=control.getKey();
        // Only the entity text box opens the multi-select dialog, for the "Entity" dimension and
        // limited by the current dataset.
        if(ENTITY_F7.equalsIgnoreCase(key)){
            //公司选择框
            MutipleMemberF7Helper.showMultiF7(plugin,getDmModelId(plugin),"Entity",true,DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(EBDATASET)));
        }

    }



    public static void initModel(ReportQueryPlugin plugin) {

        // The user's last chosen model is the default.
        Long dmModelId = plugin.getUserSelect();

        MyReportListInput input=plugin.getFormInputParam();
        if(input!=null){
            // A form input replaces that default even when its own model id is null.
            dmModelId=input.getDmModelId();
        }

        // Only a non-null, non-zero id is written to the model field and cached under "dmmodelid";
        // otherwise the field keeps its current value.
        if(dmModelId!=null && dmModelId.longValue()!=0L){
            plugin.getView().getModel().setValue(MODEL,dmModelId);
            plugin.getPageCache().put("dmmodelid", String.valueOf(dmModelId));
        }
        refrehModel(plugin,input);
    }

    /**
     * 切换模型
     * @param plugin
     */
    private static void refrehModel(ReportQueryPlugin plugin,MyReportListInput input){

        // Read after initModel may have set the field, so it reflects the new model.
        Long dmModelId = getDmModelId(plugin);
        // Controls and pickers are rebuilt before the tree and list, so the list refresh below
        // reads the new filters.
        initOtherControl(plugin,input);
        initF7(plugin,input==null?new ArrayList<>(1):input.getDimList());

        String focusNodeId=null;

        // A valid template id from the input becomes the node the tree focuses.
        if(input!=null&& LongUtil.isvalidLong(input.getTemplateId())){
            focusNodeId=input.getTemplateId().toString();
        }
        TreeAreaHelper.initTree(plugin,focusNodeId);

        plugin.refreshListColumn(dmModelId);

        // The second flag is true only when called without form input.
        plugin.refreshBillList(true,input==null);
    }

    private static void initOtherControl(ReportQueryPlugin plugin,MyReportListInput input){

        Long dmModelId = getDmModelId(plugin);

        // The dataset combo stays hidden unless the model is of EB type.
        boolean isShowEbdataset=false;

        if(LongUtil.isvalidLong(dmModelId)){

            ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
            ModelInfo modelInfo=modelStrategyEx.getModel().getModelInfo();

            //eb 模型
            if(DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())){
                isShowEbdataset=true;
                setEBDataSetComboEdit(plugin,dmModelId);
            }

        }

        plugin.getView().setVisible(isShowEbdataset,EBDATASET);
        // A dataset from the input is applied only for an EB model; in every other case the field
        // is cleared so a dataset does not carry over to another model's queries.
        if(isShowEbdataset&&input!=null&& StringUtils.isNotEmpty(input.getEbDataset())){
            plugin.getView().getModel().setValue(EBDATASET,input.getEbDataset());
        }else{
            plugin.getView().getModel().setValue(EBDATASET,null);
        }



    }

    private static void setEBDataSetComboEdit(ReportQueryPlugin plugin, Long dmModelId){

        Control ebPanel = plugin.getControl(EBDATASET);

        // Without the combo on the form there is nothing to fill.
        if(ebPanel==null){
            return;
        }

        ComboEdit comboEdit=(ComboEdit)plugin.getControl(EBDATASET);
        DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dmModelId);
        // Datasets are looked up by the EB model's "shownumber".
        List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());
        // An empty dataset list still sets empty items, so the previous model's options disappear.
        if(CollectionUtils.isEmpty(datasets)){
            comboEdit.setComboItems(items);
            return;
        }

        for (EbDataset data : datasets) {
            // The item text is the dataset name and the value its number; that number is what the
            // dataset field holds.
            items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
        }


        comboEdit.setComboItems(items);
        plugin.getView().setVisible(true,EBDATASET);
    }



    private static void initF7(ReportQueryPlugin plugin,List<MutilF7DimsionInfo> defaultValues){

        Long dmModelId = getDmModelId(plugin);

        // Without a valid model the picker panel is not rebuilt.
        if(!LongUtil.isvalidLong(dmModelId)){
            return;
        }

        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();

        List<DimensionInfo> filterDims=new ArrayList<>(allDims.size());
        String modelType=modelStrategyEx.getModel().getModelInfo().getModelType();

        //eb 模型
        if(DisModelTypeEnum.EB.getType().equals(modelType)){
            filterDims=allDims.stream().filter(m-> TypeUtils.containsIgnore(DisclosureReportHelper.EPMDIM,m.getNumber()))
                .collect(Collectors.toList());

        }else{
            for(String dimNumber:DisclosureReportHelper.BCMDIM){

                DimensionInfo find=allDims.stream().filter(m-> dimNumber.equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
                if(find!=null){
                    filterDims.add(find);
                }
            }
        }


        List<MutilF7DimsionInfo> mutilF7DimsionInfos=new ArrayList<>(filterDims.size());
        for(DimensionInfo dim:filterDims){
            MutilF7DimsionInfo mutilF7DimsionInfo=new MutilF7DimsionInfo();
            mutilF7DimsionInfo.setDimensionInfo(dim);
            // Every picker is required and single-valued, except Entity, which is multi-valued.
            mutilF7DimsionInfo.setMutil(false);
            mutilF7DimsionInfo.setMustInput(true);
            if(dim.getNumber().equalsIgnoreCase("Entity")){
                mutilF7DimsionInfo.setMutil(true);
            }
            // The picker key is the lowercased number plus "_f7", e.g. "Entity" gives "entity_f7",
            // which is the key click() checks.
            mutilF7DimsionInfo.setF7Sgin(dim.getNumber().toLowerCase()+"_f7");
            mutilF7DimsionInfos.add(mutilF7DimsionInfo);
        }

        MutipleMemberF7Helper.createDimensionPage(plugin,plugin,FLEXPANELAP,mutilF7DimsionInfos, MutipleMemberF7Helper.PageEnum.ReportList);


        // Defaults are matched to pickers by dimension number ignoring case; a default with no
        // members is skipped.
        if(defaultValues!=null&&defaultValues.size()>0){
            for(MutilF7DimsionInfo mutilF7DimsionInfo:mutilF7DimsionInfos){

                MutilF7DimsionInfo defaultDim=defaultValues.stream().filter(m-> m.getDimensionInfo().getNumber().equalsIgnoreCase(mutilF7DimsionInfo.getDimensionInfo().getNumber())).findFirst().orElse(null);
                if(defaultDim!=null&&defaultDim.getMemberInfos().size()>0){
                    MutipleMemberF7Helper.setMemberReturnDataForDafault(plugin,plugin.getView().getModel(),mutilF7DimsionInfo.getF7Sgin(),dmModelId,getEbdataset(plugin,dmModelId),defaultDim.getMemberInfos());
                }
            }
        }



    }

    /**
     * 获取EB 模型获取数据集
     * @param plugin
     * @param dmModelId
     * @return
     */
    public static String getEbdataset(ReportQueryPlugin plugin,Long dmModelId){

        // An empty string is returned for an invalid or non-EB model.
        String ebDataset="";

        if(LongUtil.isvalidLong(dmModelId)){

            ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
            ModelInfo modelInfo=modelStrategyEx.getModel().getModelInfo();

            //eb 模型
            if(DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())){
                ebDataset = DisclosureFormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(EBDATASET));
            }

        }
        return  ebDataset;
    }



    /**
     * 获取查询条件
     * @param plugin
     * @param dmModelId
     * @return
     */
    public static List<MutilF7DimsionInfo>  getPageF7Filter(ReportQueryPlugin plugin,Long dmModelId){

        // Returns the members currently chosen in the pickers for the given model.
        List<MutilF7DimsionInfo> dimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(plugin,plugin.getView().getModel(),dmModelId);

        return dimsionInfos;

    }



}
