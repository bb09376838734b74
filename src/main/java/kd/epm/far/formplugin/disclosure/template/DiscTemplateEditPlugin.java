/*
 * Drives the form that creates or edits a template whose dimensions are split between two
 * drag-and-drop panels: dimensions with a fixed default member and parameter dimensions left open.
 * New data is filled from the form's custom parameters and configured defaults, while existing
 * data is rebuilt from the saved template. The page cache carries state between requests: the
 * serialized parameter-dimension list, draggable control keys, the model id and type, a flag for
 * whether any name rule is of the dsq kind, and the uploaded file items. Before an operation the
 * plugin rebuilds the default-member and parameter entries from the dimension F7 fields and copies
 * them into the thread cache. After a successful save it turns uploaded files into chapters and
 * returns the new primary key to the parent view. A name-rule grid uses the three-letter prefix of
 * each row's field name to decide which of its cells can be edited.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.convert.DisclosureTemplateImportService;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.business.fidm.template.dto.TemplateDimension;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.helper.F7PluginHelper;
import kd.epm.far.formplugin.disclosure.template.helper.DiscTemplateEditPluginHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 信披模板
 */
public class DiscTemplateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, IBillPlugin {
    /**
     * Only setEditValue writes through this logger; setSplitControl and writeOpLog log through the
     * inherited log field.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscTemplateEditPlugin.class);
    /**
     * Key of the panel for dimensions with a fixed default member; customEvent also compares it
     * with the drop target name.
     */
    private static final String DEFDIMPANEL="defdimpanel";
    /**
     * Key of the panel for parameter dimensions; dropping a dimension here moves it into the
     * parameter list.
     */
    private static final String PARAMPANEL="parampanel";
    private static final String MODEL = "model";
    private static final String SEQUENCE = "sequence";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    /**
     * Page-cache key whose value is parsed as a model id, then used to filter member F7 lists and
     * to build member controls in onGetControl.
     */
    private static final String REALMODELID="realModelId";
    /**
     * Page-cache key for the serialized list of parameter-dimension F7 keys; setPanelContent
     * writes it, and beforeDoOperation and customEvent read it.
     */
    private static final String PARAMDIM="paramDim";
    /**
     * Page-cache key for the serialized list of control keys that setPanelContent makes draggable
     * and that customEvent accepts as drag sources.
     */
    private static final String ALLOWABLEDRAG="allowableDrag";
    /**
     * Page-cache key for the model type, read by setDefaultValue after initCache has run.
     */
    private static final String MODELTYPE ="modelType";
    private static final String VALUETYPE="valuetype";
    private static final String PERMCLASS="permclass";
    private static final String FIDMMODEL="fidmmodel";
    /**
     * MOVEROWUP, MOVEROWDOWN and EDITINIT are tags passed to changeNameRule; only CHANGEDATA
     * limits the work to the selected row, so every other tag makes getMoveRow return all rows.
     */
    private static final String MOVEROWUP="moveRowUp";
    private static final String MOVEROWDOWN="moveRowDown";
    private static final String CHANGEDATA="changeData";
    private static final String EDITINIT="editinit";
    private static final String BIZMODEL="bizmodel";
    private static final String EBPARAMPANEL="ebparampanel";
    private static final String EBDATASET="ebdataset";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setDefaultTabViewVisiable();
        setEBDataSetComboEdit();
        setEMRDataSetComboEdit();
        setDefaultValue();
        initDimCombolEdit(false);
        // Stores the members now shown in the dimension F7 fields so that repairData and
        // beforeDoOperation can read them back later.
        DiscTemplateEditPluginHelper.saveCacheDimMember(this);
    }

    /**
     * 初始化名称规则的combol下拉值
     */
    private void initDimCombolEdit(boolean hasdsq){
        // hasdsq is passed straight to the helper; callers pass the result of checkHasDesq or the
        // cached hasdeq flag so the choices match the current name rules.
        Map<String,String> paramDimMap=DiscTemplateEditPluginHelper.getParamDimMap(this);
        ComboEdit dimComboEdit=(ComboEdit)this.getControl("fieldname");
        List<ComboItem> fieldData= DisclosureTemplateHelper.getDimCombols(paramDimMap, hasdsq);
        dimComboEdit.setComboItems(fieldData);
    }
    /**
     * 设置eb combol值
     */
    private void setEBDataSetComboEdit(){
        // Skipped for EMR models, which have no dataset choice.
        if(isEMR()) return;
        Long dmModelId= getDMModelId();
        // With no valid model id the combo is left as it is.
        if(!LongUtil.isvalidLong(dmModelId)) return;
        Control ebPanel=this.getControl(EBPARAMPANEL);
        // Forms without the EB parameter panel have nothing to fill.
        if(ebPanel==null) return;
        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
        ModelInfo modelInfo=modelStrategyEx.getModel().getModelInfo();
        // For any model type other than EB the whole panel is hidden and the combo stays empty.
        if(!DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {//modelType为eb时才显示
            this.getView().setVisible(false,EBPARAMPANEL);
            return;
        }

        ComboEdit comboEdit=(ComboEdit)this.getControl(EBDATASET);
        DynamicObject model=ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(modelInfo.getModelId());
        // Datasets are looked up by the model record's shownumber value, not by its id.
        List<EbDataset>datasets=EbServiceHelper.getDataset(model.getString("shownumber"));
        List<ComboItem>items=Lists.newArrayListWithExpectedSize(datasets.size());
        // An empty dataset list leaves an empty combo, and the visibility of the dataset field is
        // not changed.
        if(CollectionUtils.isEmpty(datasets)){
            comboEdit.setComboItems(items);
            return;
        }
        // Each dataset becomes one combo item with its name as the caption and its number as the
        // stored value.
        for(EbDataset data :datasets){
            items.add(new ComboItem(new LocaleString(data.getName()),data.getNumber()));
        }
        comboEdit.setComboItems(items);
        this.getView().setVisible(true,EBDATASET);
    }
    @Override
    public void afterLoadData(EventObject e) {
        // setEditValue runs before saveCacheDimMember, so the cache captures the members that
        // setEditValue has just put into the F7 fields.
        this.setDefaultTabViewVisiable();
        setEBDataSetComboEdit();
        setEMRDataSetComboEdit();
        setEditValue();
        //保存缓存成员
        DiscTemplateEditPluginHelper.saveCacheDimMember(this);
        // Runs last so that any edits made while loading do not re-enable saving.
        initSaveButton();
    }

    private void initSaveButton(){
        // templateId is only present when an existing template is opened; a new template keeps
        // saving enabled.
        Long templateId= (Long)this.getFormCustomParam("templateId");
        if(LongUtil.isvalidLong(templateId)){
            String perm= PermClassTemplateHelper.getTemplatePerm(templateId);
            // Saving is disabled when the user has no permission or only read permission on this
            // template.
            if(PermClassBaseHelper.isNoPerm(perm)||PermClassBaseHelper.isReadPerm(perm)){
                this.getView().setEnable(false,"save");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }



    /**
     * 设置缺省显示页面
     */
    private void setDefaultTabViewVisiable() {
        // Apps that are not the report app never show the parameter, naming or upload parts of the
        // form.
        if(!AppUtils.isFidmReport(getBizAppId())){
            this.getView().setVisible(false,"params");
            this.getView().setVisible(false,"reportname");
            this.getView().setVisible(false,"uploadtemplate");
            this.getView().setVisible(false,"uploadtemplatepanel");
            this.getView().setVisible(false,"btnnext");
        }else{
            // Upload mode starts with only the upload step visible; uploadFileNext reveals the
            // other sections later, and the name gets a placeholder until a file name can replace
            // it.
            if(this.getIsUploadTemplateFileModle()){
                this.getView().setVisible(false,"baseinfo");
                this.getView().setVisible(false,"params");
                this.getView().setVisible(false,"reportname");
                this.getView().setVisible(false,"save");
                this.setSplitControl();
                this.getView().getModel().setValue("name", ResManager.loadKDString("上传模板生成", "DiscTemplateListPlugin_36",
                        "epm-far-formplugin"));
            }else{
                // Manual mode hides the upload step and its next button.
                this.getView().setVisible(false,"uploadtemplate");
                this.getView().setVisible(false,"uploadtemplatepanel");
                this.getView().setVisible(false,"btnnext");
            }

        }


    }

    /**
     * 设置拆分控件是否可编辑
     */
    private void setSplitControl(){
        // splititem can only be edited while issplit is checked.
        boolean issplit= DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue("issplit"));
        this.getView().setEnable(issplit, "splititem");
        try
        {
            boolean isEnable=true;
            Control attachmentControl= this.getView().getControl("attachmentpanelap");
            AttachmentPanel panel=(AttachmentPanel)attachmentControl;
            List<Map<String, Object>> attachmentData=panel.getAttachmentData();
            // Splitting more than one attachment creates several files, so openaftercreate is
            // forced off and locked; for example two attachments with issplit checked give false
            // and disabled, while one attachment leaves the field enabled.
            if(attachmentData.size()>1 && issplit)
            {
                isEnable=false;
                this.getModel().setValue("openaftercreate",false);//如果生成多个文件则默认不打开
            }
            this.getView().setEnable(isEnable, "openaftercreate");
        }
        catch(Exception ex){
            // Any failure while reading the attachment panel is logged and leaves openaftercreate
            // in its earlier state; splititem has already been updated by then.
            log.error("fidm  setSplitControl failed:", ex);
        }
    }
    /**
     * 获取是否上传模板文件方式 true:是文件上传模板方式生成，false:人工选择模板方式生成
     */
    private boolean getIsUploadTemplateFileModle(){
        // Upload mode exists only in the report app.
        if(!AppUtils.isFidmReport(getBizAppId())){
            return false;
        }
        String isUploadTemplateFile=(String)this.getFormCustomParam("isUploadTemplateFile");
        // Only the text "1" (case ignored) selects upload mode; a missing parameter compares as
        // false, so null gives manual mode.
        if("1".equalsIgnoreCase(isUploadTemplateFile)){
            return true;
        }else{
            return false;
        }
    }




    /**
     * 判断名称规则中是否存在数据区域
     */
    private boolean checkHasDesq(){
        // Field names carry a three-letter type prefix such as dsq, dim, dat, val, tna or tnm; the
        // method returns true as soon as one row has the dsq prefix.
        DynamicObjectCollection nameRuleDefined=this.getModel().getEntryEntity("reportnamedefined");
        for (DynamicObject nameRule : nameRuleDefined) {
            String fieldName=nameRule.getString("fieldname");
            String fieldType=fieldName.substring(0, 3);
            if("dsq".equals(fieldType)){
                return true;
            }
        }
        return false;
    }

    /**
     * 设置修改页面值
     */
    private void setEditValue() {
        // New templates have no templateId and get their values from setDefaultValue instead.
        Long templateId=(Long)this.getFormCustomParam("templateId");
        if(templateId!=null){
            Template dto= DisclosureTemplateHelper.getTemplateDto(templateId);
            // Each saved parameter dimension is mapped to its F7 control key by lowercasing the
            // dimension number and adding "_f7", for example "Entity" becomes "entity_f7";
            // dimensions the model no longer has are dropped.
            List<String> paramDim=new ArrayList<String>(10);
            //DM模型
            ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dto.getModelId());
            List<DimensionInfo> allDimList=modelStrategyEx.getDim().getDimList();
            for (TemplateDimension paramDimension: dto.getTemplateParamDimensions()) {
                DimensionInfo find= DimensionUtils.getDimById(allDimList, paramDimension.getDimensionId());
                if(find!=null){
                    paramDim.add(find.getNumber().toLowerCase(Locale.ENGLISH)+"_f7");
                }
            }

            //初始化缓存
            DiscTemplateEditPluginHelper.initCache(this,dto.getModelId(), paramDim);
            //初始化面板值
            setPanelContent(paramDim);

            //处理名称规则combol属性是否显示dsq的值
            this.initDimCombolEdit(checkHasDesq());

            //设置名称规则中列表的不同维度枚举数据类型
            this.changeNameRule("fieldname",EDITINIT);

            //设置名称规则中dim的显示值
            this.initDimCombolShowText();

            // Collects the members found for the F7 keys, each tagged with its saved view id, for
            // the F7 helper's temporary member map.
            Map<String,DimMemberInfo> tempMemberMap=new HashMap<String,DimMemberInfo>(allDimList.size());
            //为维度f7控件初始化值
            try{
                // If any assignment throws, the remaining dimensions are skipped and the error is
                // logged, but the map gathered so far is still stored below.
                for (TemplateDimension paramDimension: dto.getTemplateDimensions()) {
                    DimensionInfo find= DimensionUtils.getDimById(allDimList, paramDimension.getDimensionId());
                    if(find!=null){
                        String dimFlag=find.getNumber().toLowerCase(Locale.ENGLISH)+"_f7";
                        this.getModel().setValue(dimFlag,paramDimension.getMemberId());
                        //为F7Map中注入Member值
                        DimMemberInfo memberInfo=modelStrategyEx.getDimMember().findMemberById(find.getEntityName(),paramDimension.getMemberId(),false);
                        if(memberInfo!=null){
                            memberInfo.setViewId(paramDimension.getViewId());
                            tempMemberMap.put(dimFlag, memberInfo);
                        }
                    }
                }
            }catch(Exception ex){
                logger.error("fidm this.getModel().setValue fail", ex);
            }
            // Called even when the loop failed part way, so the map holds only the dimensions
            // handled before the error.
            F7PluginHelper.setTempMemberMap(this, tempMemberMap);
            // The setValue calls above count as changes, so the flag is reset and the freshly
            // loaded form does not report unsaved edits.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 设置名称规则中维度显示值
     */
    private void initDimCombolShowText(){
        // Turns each stored valuetype into display text; beforeDoOperation converts it back with
        // changeValueTypeItem before saving.
        DynamicObjectCollection nameRules=this.getModel().getEntryEntity("reportnamedefined");
        for (DynamicObject nameRule : nameRules) {
            nameRule.set("valuetype", DisclosureTemplateHelper.changeValuetoText(nameRule.getString(VALUETYPE)));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit= (BasedataEdit)this.getControl(TEMPLATE_CATALOG);
        BasedataEdit bizmodelEdit= (BasedataEdit)this.getControl(BIZMODEL);
        TextEdit textEdit=(TextEdit)this.getControl(VALUETYPE);

        if(basedataEdit!=null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(bizmodelEdit!=null)
        {
            bizmodelEdit.addBeforeF7SelectListener(this);
        }
        if(textEdit!=null){
            textEdit.addClickListener(this);
        }
        this.addClickListeners("btnnext");
        this.addItemClickListeners("advcontoolbarap");

        // The permission-class filter is set while listeners are registered, before the user can
        // open that F7.
        this.setPermClassFilter();
    }
    private void setEMRDataSetComboEdit(){
        // Unlike the EB method, this one does not check for a panel; for EMR models it only hides
        // the parameter tab.
        Long dmModelId= getDMModelId();
        if(!LongUtil.isvalidLong(dmModelId)) return;
        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
        ModelInfo modelInfo=modelStrategyEx.getModel().getModelInfo();
        if(!DisModelTypeEnum.EMR.getType().equals(modelInfo.getModelType())) {//modelType为EMR时不显示
            return;
        }
        this.getView().setVisible(false,"params");
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // The catalog and model ids come from the opener's custom parameters; the sequence is set
        // from the helper's maximum for that model.
        FormShowParameter formShowParameter= this.getView().getFormShowParameter();
        Long templateCatalogId=(Long)formShowParameter.getCustomParam("templateCatalogId");
        Long modelId=(Long)formShowParameter.getCustomParam("modelId");
        this.getModel().setValue(MODEL, modelId);
        this.getModel().setValue(TEMPLATE_CATALOG, templateCatalogId);
        this.getModel().setValue(SEQUENCE, DisclosureTemplateHelper.getMaxSequence(modelId));
        // No parameter dimensions exist yet, so null is passed; the default list is then derived
        // from the model type that the page cache holds once initCache has run.
        DiscTemplateEditPluginHelper.initCache(this,modelId,null);
        //参数维度
        List<String> paramDim= DiscTemplateEditPluginHelper.getDefaultDimList(this.getPageCache().get(MODELTYPE));
        //初始化面板值
        setPanelContent(paramDim);
        //设置缺省值
        setDefaultMemberValue(modelId,paramDim);
    }

    /**
     * 设置缺省值
     */
    private void setDefaultMemberValue(Long dmModelId,List<String> paramDim) {
        // For each model dimension with a configured default, the default number is resolved to a
        // member id and written into the dimension's F7 field. Parameter dimensions and fields
        // missing from the form are skipped; for example, a default number that resolves to id 88
        // sets the matching "_f7" field to 88.
        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDimInfos=modelStrategyEx.getDim().getDimList();
        String modeltype=modelStrategyEx.getModel().getModelInfo().getModelType();
        DisModelTypeEnum disModelTypeEnum=DisModelTypeEnum.getEnumByType(modeltype);
        // EMR models get no default members.
        if(disModelTypeEnum==DisModelTypeEnum.EMR)return; //emr 不需要设置缺省值
        for (DimensionInfo dim : allDimInfos) {
            DimDefaultValueVo member= DimDefaultValueHelper.getDefaultValue(dim.getShortNumber(), dmModelId,disModelTypeEnum);
            if(member==null) continue;
            // memberId stays 0 when there is no default number or no member matches it, and the
            // isvalidLong check below then decides whether anything is assigned.
            Long memberId=0L;
            if(StringUtils.isNotEmpty(member.getDefaultValue())){
                DimMemberInfo bcmMember=modelStrategyEx.getDimMember().findMemberByNumber(dim.getNumber(), member.getDefaultValue(),false);
                if(bcmMember!=null){
                    memberId=bcmMember.getId();
                }
            }
            if(LongUtil.isvalidLong(memberId)){
                String number=dim.getNumber().toLowerCase(Locale.ENGLISH)+"_f7";
                if((paramDim==null || !paramDim.contains(number))&&this.getModel().getProperty(number)!=null){
                    this.getModel().setValue(number, memberId);
                }
            }
        }
    }
    /**
     * 设置权限分配类别过滤
     */
    private void setPermClassFilter(){
        // The model id comes from the custom parameter first; the fallback reads the model field's
        // record, which needs that field to be filled.
        BasedataEdit permClass=(BasedataEdit)this.getControl(PERMCLASS);
        Long modelId=(Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        if(modelId==null){
            modelId=((DynamicObject)this.getModel().getValue(MODEL)).getLong("id");
        }
        PermClassEntityHelper.setPermClassFilter(permClass, modelId, FIDMMODEL,this.getView().getFormShowParameter().getAppId());

    }

    /**
     * 根据上传的文件生成模板章节
     */
    private TemplateUploadParam importFile(Long templateId){
        // Returns null, with no chapters created, unless the template id is valid, the form is in
        // upload mode and uploadFileNext has cached at least one file item.
        if(!LongUtil.isvalidLong(templateId)){
            return null;
        }
        if(!this.getIsUploadTemplateFileModle()){
            return null;
        }
        String zipFileItemListStr=this.getPageCache().get("zipFileItemList");
        if(StringUtils.isEmpty(zipFileItemListStr)){
            return null;
        }
        // The list is read back from the JSON that uploadFileNext stored in the page cache.
        List<ZipFileItem> zipFileItemList=JSONArray.parseArray(zipFileItemListStr, ZipFileItem.class);
        if(zipFileItemList==null || zipFileItemList.size()==0) return null;

        // Split, chapter conversion, open-after-create and split mode are taken from the current
        // form values before createChapter runs.
        TemplateUploadParam param=new TemplateUploadParam();
        param.setDmModelId(this.getDMModelId());
        param.setTemplateId(templateId);
        param.setSplit(DisclosureFormHelper.getFormControlValueBool(getModel().getValue("issplit")));//拆分模板
        param.setConvertmodule(DisclosureFormHelper.getFormControlValueBool(getModel().getValue("isconvertmodule")));//生成模板章节
        param.setOpenAfterCreate(DisclosureFormHelper.getFormControlValueBool(getModel().getValue("openaftercreate")));//生成后打开
        param.setSplititem(DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("splititem")));//拆分模板模式
        param.setZipFileItems(zipFileItemList);
        DisclosureTemplateImportService.createChapter(param);
        // The parameter is returned so the caller can read the open-after-create choice.
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the save operation is handled here; other operations only reach the super call.
        if("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                // The first successful primary key is taken as the saved template's id.
                Long templateId=LongUtil.toLong(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
                TemplateUploadParam param=importFile(templateId);
                if(param!=null){
                    // getOrLoad computes the value only when the key is not already cached,
                    // storing "1" or "0" under a key that contains the template id.
                    GlobalCacheServiceHelper.getCommonCache().getOrLoad(CacheKey.BasePrefixString+"_opentemplate_"+templateId, ()->{
                        return param.isOpenAfterCreate()?"1":"0";
                    });
                }
                // The log entry is written before the key is handed back to the parent view.
                this.writeOpLog(OperationResult.SUCCESS);
                this.getView().returnDataToParent(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
            } else {
                this.writeOpLog(OperationResult.FAILURE);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This runs for every operation, not only save, and any checkSave failure cancels the
        // operation and shows its message for 5000 ms.
        super.beforeDoOperation(args);
        IDataModel model=this.getModel();
        String appId=this.getBizAppId();
        Long dmModelId=getDMModelId();
        try {
            DisclosureTemplateHelper.checkSave(dmModelId,model,appId);
        }
        catch(KDBizException kdBizException){
            args.setCancel(true);
            this.getView().showTipNotification(kdBizException.getMessage(),5000);
            return;
        }
        // Maps each dimension F7 key to its dimension id; the parameter-dimension list comes from
        // the page cache that setPanelContent wrote.
        Map<String,Long> f7DimMap= DiscTemplateEditPluginHelper.getDIF7Map(this);//维度f7
        List<String> paramDim=(List<String>)deSerializedBytes(this.getPageCache().get(PARAMDIM));//参数维度

        DynamicObjectCollection defMembEntry=(DynamicObjectCollection)model.getValue("defmembentry");
        DynamicObjectType defEntryType=defMembEntry.getDynamicObjectType();
        DynamicObjectCollection paramMembEntry=(DynamicObjectCollection)model.getValue("parammembentry");
        DynamicObjectType paramEntryType=paramMembEntry.getDynamicObjectType();
        //维度类型
        String dimType=new ModelStrategyEx(dmModelId).getDim().getDimEntity();
        // Row numbers in both rebuilt entries start at 1 and count separately.
        int defSeq=1;
        int paramSeq=1;
        //修复保存时F7控件Map的值为空的数据
        this.repairData();
        //取最新的从f7中得到的值
        Map<String, Map<String, String>> dim2NameAndModelMembers=DiscTemplateEditPluginHelper.getDim2nameAndModelMemberBySave(this);//模型维度，维度名称2 成员
        //清空缺省维度值和参数维度值分录
        defMembEntry.clear();
        paramMembEntry.clear();
        //处理维度成员值
        for (Entry<String, Long> entry : f7DimMap.entrySet()) {
            String dimKey=entry.getKey();
            // For example, with {entity_f7:101, account_f7:202}, paramDim [account_f7] and a
            // cached entity member 5, the default entry gets one row (101, member 5, seq 1) and
            // the parameter entry gets one row (202, seq 1). A default dimension with no cached
            // member gets no row.
            if(!paramDim.contains(dimKey)){
                Map<String, String> member=dim2NameAndModelMembers.get(dimKey);
                if(member!=null)
                {
                    DynamicObject param= new DynamicObject(defEntryType);
                    param.set("defdimtype", dimType);
                    param.set("defdimension", entry.getValue());
                    param.set("defmemberid", LongUtil.toLong(member.get("id")));
                    // The view id is stored only when the cached member has one.
                    if(StringUtils.isNotEmpty(member.get("viewId"))){
                        param.set("defviewid", LongUtil.toLong(member.get("viewId")));
                    }
                    param.set("seq", defSeq++);
                    defMembEntry.add(param);
                }
            }else{
                DynamicObject param=new DynamicObject(paramEntryType);
                param.set("paramdimtype", dimType);
                param.set("paramdimension", entry.getValue());
                param.set("seq", paramSeq++);
                paramMembEntry.add(param);
            }
        }

        // New templates get their sequence recalculated at save time, since other templates may
        // have been added after the form opened.
        if(this.getView().getFormShowParameter().getStatus()==OperationStatus.ADDNEW)//新增状态 设置序号
        {
            this.getModel().setValue("sequence",DisclosureTemplateHelper.getMaxSequence(dmModelId));//计算序号
        }
        // desq records each name rule's 0-based position, and valuetype is converted from display
        // text back to the stored item.
        DynamicObjectCollection reportNameRule=this.getModel().getEntryEntity("reportnamedefined");
        int index=0;
        for (DynamicObject reportName : reportNameRule){
            reportName.set("desq", index);
            String valuetype=String.valueOf(this.getModel().getValue("valuetype",index));
            reportName.set("valuetype",DisclosureTemplateHelper.changeValueTypeItem(valuetype));
            index++;
        }

        // The entries are copied into plain maps so that code running later on the same thread can
        // read them from ThreadCache along with the set of F7 keys.
        List<Map<String, Object>> defmembentryList=new ArrayList<>(5);
        for (DynamicObject defDy : defMembEntry) {
            Map<String,Object> defMap=new HashMap<>(2);
            defMap.put("defdimtype", defDy.get("defdimtype"));
            defMap.put("defdimension", defDy.get("defdimension"));
            defMap.put("defmemberid", defDy.get("defmemberid"));
            defMap.put("defviewid", defDy.get("defviewid"));
            defMap.put("seq", defDy.get("seq"));
            defmembentryList.add(defMap);
        }
        List<Map<String, Object>> paramMembEntryList=new ArrayList<>(5);
        for (DynamicObject paramDy : paramMembEntry) {
            Map<String,Object> paramMap=new HashMap<>(2);
            paramMap.put("paramdimtype", paramDy.get("paramdimtype"));
            paramMap.put("paramdimension", paramDy.get("paramdimension"));
            paramMap.put("seq", paramDy.get("seq"));
            paramMembEntryList.add(paramMap);
        }

        ThreadCache.put(CacheKey.PrefixString+"dimNumbers", f7DimMap.keySet());
        ThreadCache.put(CacheKey.PrefixString+"defmembentry", defmembentryList);
        ThreadCache.put(CacheKey.PrefixString+"parammembentry", paramMembEntryList);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // issplit changes refresh the split controls, dimension F7 changes refresh the cached
        // member, and every other property goes to changeNameRule, which only acts on fieldname.
        super.propertyChanged(e);
        String propertyName=e.getProperty().getName();
        Map<String, Pair<String, String>> dim2NameAndModel=DiscTemplateEditPluginHelper.getDim2NameAndModel(this);
        if("issplit".equalsIgnoreCase(propertyName)){
            //是否拆分模板
            this.setSplitControl();
        }else if(dim2NameAndModel.containsKey(propertyName)){
            //F7维度
            DiscTemplateEditPluginHelper.saveCacheDimMember(this);//维度变化后，保存最新的维度成员
        }else{
            this.changeNameRule(propertyName,CHANGEDATA);
        }

    }

    /**
     * 处理名称规则值类型的下拉框显示
     */
    private void changeNameRule(String propertyName,String actionType){
        //名称规则中字段变更，值类型combol根据字段类型变化
        if("fieldname".equals(propertyName)){
            // CHANGEDATA handles only the first selected row, so a row must be selected; the other
            // tags recheck every row.
            EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
            List<Integer>moveRowList=new ArrayList<Integer>(16);
            if(CHANGEDATA.equals(actionType)){//字段名称变更所在行
                int row=reportNameEntry.getSelectRows()[0];
                moveRowList.addAll(this.getMoveRow(row,actionType));
            }else{
                moveRowList.addAll(this.getMoveRow(0,actionType));//其他行
            }
            for (Integer integer : moveRowList) {
                int curRow=integer;
                String fieldName=String.valueOf(this.getModel().getValue("fieldname", curRow));
                if(!StringUtils.isEmpty(fieldName)){
                    String fieldType=fieldName.substring(0, 3);
                    // dsq, tna and tnm lock both value and valuetype; dim and dat allow only
                    // valuetype; val allows only value; any other prefix leaves the cells as they
                    // were.
                    switch(fieldType){
                        case "dsq":
                        case "tna"://任务名称
                        case "tnm"://任务编号
                            //变为不可编辑
                            this.getView().setEnable(false,curRow,"value");
                            this.getView().setEnable(false,curRow,VALUETYPE);
                            break;
                        case "dim":
                        case "dat":
                            this.getView().setEnable(false,curRow,"value");
                            this.getView().setEnable(true,curRow,VALUETYPE);
                            break;
                        //可编辑Value值
                        case "val":
                            this.getView().setEnable(true,curRow,"value");
                            this.getView().setEnable(false,curRow,VALUETYPE);
                            break;
                        default:
                            break;
                    }
                    // A changed field type makes the old value and value type meaningless, so both
                    // are cleared.
                    if(CHANGEDATA.equals(actionType)){//名称规则修改字段，清空值类型的值
                        this.getModel().setValue(VALUETYPE, "");
                        this.getModel().setValue("value", "");
                    }
                }else{
                    this.getModel().setValue("value", "", curRow);
                    this.getModel().setValue(VALUETYPE, null,curRow);
                }
            }
            // All rows are scanned for a dsq prefix, stopping at the first one; the result
            // refreshes the field-name choices and is cached as "1" or "0" under hasdeq for
            // customEvent.
            int rows=this.getModel().getEntryRowCount("reportnamedefined");
            String hasDsqFlag="0";
            for (int rowline = 0; rowline < rows; rowline++) {

                String value=String.valueOf(this.getModel().getValue("fieldname", rowline));
                String valueType="";
                if(!StringUtils.isEmpty(value)){
                    valueType=value.substring(0,3);
                }
                if("dsq".equals(valueType)){
                    hasDsqFlag="1";
                    this.initDimCombolEdit(true);
                    break;
                }
            }
            if("0".equals(hasDsqFlag)){
                this.initDimCombolEdit(false);
            }
            this.getPageCache().put("hasdeq", hasDsqFlag);
        }

    }

    /**
     * 获取更改行
     */
    private List<Integer> getMoveRow(int row,String actionType){
        // For CHANGEDATA the list holds just the given row; otherwise it holds every row index,
        // for example [0, 1, 2] for three rows.
        List<Integer>rowList=new ArrayList<Integer>(2);
        if(!CHANGEDATA.equals(actionType)){
            int rows=this.getModel().getEntryRowCount("reportnamedefined");
            for (int currow = 0; currow < rows; currow++) {
                rowList.add(currow);
            }
        }else{
            rowList.add(row);

        }
        return rowList;
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only delegates to the base class.
        super.beforeClosed(e);
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // actionId is compared with the dimension F7 keys first, then with the catalog selector
        // and value-type dialog ids used when those forms were opened.
        super.closedCallBack(closedCallBackEvent);
        String actionId =closedCallBackEvent.getActionId();
        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(getDMModelId());
        Map<String,Long> f7DimMap=DiscTemplateEditPluginHelper.getDIF7Map(this);
        if(f7DimMap.containsKey(actionId)){
            //维度F7关闭
            DimMemberInfo dimMemberInfo = modelStrategyEx.getDimensionF7()
                    .singleClosedCallBack(closedCallBackEvent.getReturnData());
            // When a member is returned it is written into the field, the view is refreshed, and
            // the member is added to the temporary member map for later lookups.
            if (dimMemberInfo != null) {
                this.getModel().setValue(actionId, dimMemberInfo.getId());
                this.getView().updateView(actionId);
                F7PluginHelper.addTempMember(this, actionId, dimMemberInfo);
            }

        }else if("fidm_tmplcatalogselect".equals(actionId)){
            //所属分类关闭
            Map<String, Object> result = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if(result==null)
                return;
            // A returned id of 0 clears the catalog field; any other id selects that catalog.
            long catalogId=Long.parseLong(result.get("id").toString());
            if(catalogId==0L){
                this.getModel().setValue(TEMPLATE_CATALOG, null);
                return;
            }else{
                this.getModel().setValue(TEMPLATE_CATALOG, catalogId);
            }

        }else if("value_type_edit".equals(actionId)){
            //值类型关闭
            EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
            // The value type is written into the first selected name-rule row; a null return
            // leaves the row unchanged.
            int row=reportNameEntry.getSelectRows()[0];
            if(closedCallBackEvent.getReturnData()!=null){
                String valueType=String.valueOf(closedCallBackEvent.getReturnData());
                this.getModel().setValue(VALUETYPE, valueType,row);
            }

        }
    }


    /**
     * 设置拖动绑定区域值
     */
    private void setPanelContent(List<String> paramDim) {
        // Rebuilds both panels from scratch for the given parameter-dimension list: parameter
        // dimensions are disabled and placed in the parameter panel, all others are enabled and
        // placed in the default panel.
        this.getControl(DEFDIMPANEL).setDroppable(true);
        this.getControl(PARAMPANEL).setDroppable(true);

        Area defDimPanel = new Area(DEFDIMPANEL);
        Area paramPanel = new Area(PARAMPANEL);

        Map<String,Pair<String,String>> dim2NameAndModel=DiscTemplateEditPluginHelper.getDim2NameAndModel(this);
        Map<String,String> paramDimMap=new HashMap<>(paramDim.size());//参数维度
        for (Entry<String, Pair<String, String>> entry : dim2NameAndModel.entrySet()) {
            String dimNumber=entry.getKey();
            Pair<String,String> pair=entry.getValue();
            BaseEditElement baseEdit=new BaseEditElement(pair.p1,dimNumber,pair.p2);
            ElementHelper.buildF7Style(baseEdit);
            baseEdit.setWidth(new LocaleString("190px"));
            baseEdit.setMustInput(false);
            //确定每个element元素的放置区域
            if (paramDim.contains(dimNumber)) {
                //区域设置为不可编辑
                this.getView().setEnable(false,dimNumber);
                paramPanel.addElement(baseEdit);
                // The map key joins the pair's second value, a slash and the F7 key; the value is
                // the pair's first value.
                paramDimMap.put(pair.p2+"/"+dimNumber, pair.p1);
            } else {
                //区域设置为可编辑
                this.getView().setEnable(true,dimNumber);
                defDimPanel.addElement(baseEdit);
            }
        }
        Page page = new Page();
        page.addArea(defDimPanel);
        page.addArea(paramPanel);
        // The page is stored on the view so that onGetControl can find the elements, and then it
        // is rendered.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // Each listed control is made both draggable and droppable so it can move between the
        // panels.
        List<String>allowableDrag=(List<String>)deSerializedBytes(this.getPageCache().get(ALLOWABLEDRAG));

        for (String dim: allowableDrag) {
            this.getControl(dim).setDraggable(true);
            this.getControl(dim).setDroppable(true);
        }
        // The list and map are cached last, after the layout they describe has been built.
        this.getPageCache().put(PARAMDIM,toByteSerialized(paramDim));
        DiscTemplateEditPluginHelper.saveParamDimMap(this,paramDimMap);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys belonging to the dynamic page get a generated control; all other keys keep the
        // framework default.
        if(this.getPage(this.getView())!=null){
            Element c=this.getPage(this.getView()).findElementBySign(e.getKey());
            if(c!=null){
                //eb模型数据集
                String ebDataset = getEBDataset();
                //成员从维度f7中取值
                Map<String, Long> f7DimMap = DiscTemplateEditPluginHelper.getDIF7Map(this);
                // The member F7 is created for the dimension whose id the F7 map gives for this
                // key, in the model whose id is held in the page cache.
                Long dimId = f7DimMap.get(e.getKey());
                Long modelId = LongUtil.toLong(this.getPageCache().get(REALMODELID));
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimId);
                BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo,
                        e.getKey(), this.getClass().getName(),false,ebDataset);
                e.setControl(f7);
            }
        }
    }

    /**
     * 获取EB模型数据集
     * @return 非EB模型返回空串
     */
    private String getEBDataset() {
        // EMR models and an empty dataset field both give an empty string.
        if(isEMR()) return "";
        String ebdataset= DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("ebdataset"));
        if(StringUtils.isEmpty(ebdataset)) return "";
        return ebdataset;
    }

    /**
     * Passes through the opener's ctg_type parameter, which may be null.
     */
    private String getType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("ctg_type");
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The catalog F7 is cancelled and replaced with a modal catalog selector that receives the
        // model id, the optional ctg_type and the current catalog for focus; closedCallBack
        // handles its result under the same action id.
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if(TEMPLATE_CATALOG.equals(dimKey)){
            //所属分类
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fidm_tmplcatalogselect");
            showParameter.setCaption(ResManager.loadKDString("分类", "DiscTemplateEditPlugin_3",
                    "epm-far-formplugin"));
            showParameter.setCustomParam("modelId", getDMModelId());

            if(StringUtils.isNotEmpty(this.getType())){
                showParameter.setCustomParam("ctg_type",this.getType());
            }
            DynamicObject catalog = (DynamicObject)this.getModel().getValue(TEMPLATE_CATALOG);
            if(catalog!=null){
                showParameter.setCustomParam("focusnodeid",catalog.getString("id"));
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "fidm_tmplcatalogselect");
            showParameter.setCloseCallBack( closeCallBack);
            this.getView().showForm(showParameter);
        }else if(BIZMODEL.equals(dimKey)){
            // Business models are limited to enabled ones in the cached model.
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(
                    //设置维度过滤
                    new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get(REALMODELID))),
                    new QFilter("enable", "=", "1")
            ), null));
        }else{
            //设置维度过滤
            Map<String, Long> f7DimMap = DiscTemplateEditPluginHelper.getDIF7Map(this);
            // Members are limited to the cached model and this dimension; CM models also add a
            // permission filter on the member id.
            Long dimId = f7DimMap.get(dimKey);
            Long modelid = LongUtil.toLong(this.getPageCache().get(REALMODELID));
            QFilter qFilter = new QFilter("model", "=", modelid);
            qFilter.and("dimension", "=", dimId);

            ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            //设置权限过滤
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            ModelStrategyEx modelStrategyEx=new ModelStrategyEx(modelid);
            if(DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())){
                BcmPermService bcmPermService = new BcmPermService(modelid, dimId);
                QFilter filter1 = bcmPermService.getPermQFilter("id");
                filterList.add(filter1);
            }
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only drop events are handled; translateMessage yields the target panel first and the
        // dragged control key second.
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            List<String>paramDim=(List<String>)deSerializedBytes(this.getPageCache().get(PARAMDIM));//参数维度;
            List<String>allowableDrag=(List<String>)deSerializedBytes(this.getPageCache().get(ALLOWABLEDRAG));//具备可拖动属性维度

            if(allowableDrag.contains(source))
            {   //从参数维度到缺省维度的拖动，或者从缺省维度到参数维度的拖动
                // A drop counts only when it crosses panels: onto the parameter panel from outside
                // the list, or onto the default panel from inside it. Dropping onto the panel a
                // dimension already sits in does nothing.
                if((PARAMPANEL.equals(target) && !paramDim.contains(source))||(DEFDIMPANEL.equals(target) && paramDim.contains(source))){
                    if(PARAMPANEL.equals(target)){
                        paramDim.add(source);
                    }else{
                        paramDim.remove(source);
                    }
                    // For example, dropping "entity_f7" onto parampanel when the list is empty
                    // adds it, rebuilds both panels and clears that field.
                    this.setPanelContent(paramDim);
                    //根据名称规则中是否存在数据区域，刷新字段下拉值
                    String hasDsq=this.getPageCache().get("hasdeq");
                    if("1".equals(hasDsq)){
                        this.initDimCombolEdit(true);
                    }else if("0".equals(hasDsq)){
                        this.initDimCombolEdit(false);
                    }
                    // repairData refills empty fields first, and then the moved field is cleared,
                    // so it always ends up empty after the move.
                    this.repairData();
                    this.getModel().setValue(source, null);
                    this.getModel().setDataChanged(true);
                }
            }
        }

    }

    /**
     * 修复数据：F7控件值为空时，用缓存中的成员回填
     */
    private void repairData(){
        // Only empty fields are restored, using the cached member id; fields that already hold a
        // value are left alone.
        Map<String, Map<String, String>> dim2NameAndModelMembers=DiscTemplateEditPluginHelper.getDim2nameAndModelMember(this);
        for (Entry<String, Map<String, String>> item: dim2NameAndModelMembers.entrySet()) {
            DynamicObject data=(DynamicObject)this.getModel().getValue(item.getKey());
            Map<String, String> redis=item.getValue();
            if(data==null && redis!=null ){
                this.getModel().setValue(item.getKey(), LongUtil.toLong(redis.get("id")));
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // Keys are lowercased before comparing, so the match with valuetype and btnnext ignores
        // case.
        String key = control.getKey().toLowerCase(Locale.ENGLISH);
        if(VALUETYPE.equals(key)){
            //名称规则中选择值类型
            EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
            // The value-type dialog needs a selected row with a field name; its three-letter
            // prefix tells the dialog which kind of values to offer.
            int row=reportNameEntry.getSelectRows()[0];
            String nameField=String.valueOf(this.getModel().getValue("fieldname", row));
            if(StringUtils.isEmpty(nameField)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段名称。", "DiscTemplateEditPlugin_17",
                        "epm-far-formplugin"));
                return;
            }
            String nameType=nameField.substring(0, 3);
            openCombolEdit(nameType);
        }else if("btnnext".equals(key)) {
            //模板上传生成，点下一步
            this.uploadFileNext();
        }
    }
    /**
     * Turns each attachment into an upload file read from the temporary directory, with its type
     * taken from the file name, and asks the import service for the files it can use.
     */
    private void uploadFileNext(){
        //附件
        Control attachmentControl= this.getView().getControl("attachmentpanelap");
        AttachmentPanel panel=(AttachmentPanel)attachmentControl;
        List<Map<String, Object>> attachmentData=panel.getAttachmentData();
        List<TemplateUploadFile>templateUploadFiles=new ArrayList<>(100);
        for (Map<String, Object> file : attachmentData) {
            TemplateUploadFile templateUploadFile=new TemplateUploadFile();
            templateUploadFile.setUrl((String)file.get("url"));
            templateUploadFile.setTempFile(true);//文件在临时目录
            templateUploadFile.setFileName((String) file.get("name"));
            templateUploadFile.setFileType(DisclosureFileHelper.getFileType(templateUploadFile.getFileName()));
            templateUploadFiles.add(templateUploadFile);
        }
        List<ZipFileItem>zipFileItemList=DisclosureTemplateImportService.getWordFile(templateUploadFiles);
        if(zipFileItemList==null || zipFileItemList.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请上传有效的文件。", "DiscTemplateListPlugin_35",
                    "epm-far-formplugin"));
        }else{
            // With exactly one uploaded file, the template name becomes that file's name without
            // its extension.
            if(templateUploadFiles.size()==1){
                String name=DisclosureFileHelper.getFileNameNotFileType(templateUploadFiles.get(0).getFileName());
                if(StringUtils.isNotEmpty(name)){
                    this.getView().getModel().setValue("name", name);
                }
            }
            // With more than one item, a new number is generated and the name is taken from the
            // first file, falling back to the number. A single file that yields several items goes
            // through both branches.
            if(zipFileItemList.size()>1){
                String templateNumebr=DisclosureTemplateImportService.getNewTemplateNumber(this.getDMModelId(), 1);
                String templateName=DisclosureFileHelper.getFileNameNotFileType(templateUploadFiles.get(0).getFileName());//取第一个文件名称
                if(StringUtils.isEmpty(templateName)){
                    templateName=templateNumebr;
                }
                this.getView().getModel().setValue("name", templateName);
                this.getView().getModel().setValue("number", templateNumebr);
            }
            // Reveals the normal form sections and caches the items as JSON for importFile to read
            // after saving.
            this.getView().setVisible(true,"baseinfo");
            this.getView().setVisible(true,"params");
            this.getView().setVisible(true,"reportname");
            this.getView().setVisible(false,"uploadtemplate");
            this.getView().setVisible(false,"btnnext");
            this.getView().setVisible(true,"save");
            this.getPageCache().put("zipFileItemList", JSON.toJSONString(zipFileItemList));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar keys other than these four are ignored.
        String itemKey=evt.getItemKey();
        if ("addnew".equals(itemKey)) {
            addNewEntryData();
        } else if ("delete".equals(itemKey)) {
            deleteEntryRow();
        } else if ("moveup".equals(itemKey)){
            entryRowMoveUp();
        } else if("movedown".equals(itemKey)){
            entryRowMovedown();
        }
    }
    /**
     * 添加新行
     */
    private void addNewEntryData() {
        // New rows start with an empty field name; editability is applied when one is chosen.
        this.getModel().createNewEntryRow("reportnamedefined");
    }
    /**
     * 删除选择行
     */
    private void deleteEntryRow() {
        // Only the first selected row is deleted.
        EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row=reportNameEntry.getSelectRows()[0];
            this.getModel().deleteEntryRow("reportnamedefined",row);;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "epm-far-formplugin"));
        }
    }
    /**
     * 上移
     */
    private void entryRowMoveUp() {
        // Row 0 cannot move up; after a move the selection follows the row and editability is
        // reapplied to every row.
        EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row=reportNameEntry.getSelectRows()[0];
            if(row==0) {
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是第一行，不能上移。", "DiscTemplateEditPlugin_18",
                        "epm-far-formplugin"));
            }else {
                this.getModel().moveEntryRowUp("reportnamedefined", row);
                this.getView().updateView("reportnamedefined");
                reportNameEntry.selectRows(row-1);
                this.changeNameRule("fieldname", MOVEROWUP);
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "epm-far-formplugin"));
        }
    }

    /**
     * 下移
     */
    private void entryRowMovedown() {
        // The last row cannot move down; otherwise the move, selection and editability refresh
        // mirror entryRowMoveUp.
        EntryGrid reportNameEntry=(EntryGrid) this.getView().getControl("reportnamedefined");
        if(reportNameEntry.getSelectRows().length!=0) {
            int row=reportNameEntry.getSelectRows()[0];
            int rowCount=this.getModel().getEntryRowCount("reportnamedefined");
            if((rowCount-1)>row) {
                this.getModel().moveEntryRowDown("reportnamedefined", row);
                this.getView().updateView("reportnamedefined");
                reportNameEntry.selectRows(row+1);
                this.changeNameRule("fieldname", MOVEROWDOWN);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("该行已经是最后一行，不能下移。", "DiscTemplateEditPlugin_19",
                        "epm-far-formplugin"));
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "epm-far-formplugin"));
        }
    }

    /**
     * 打开值类型combol界面
     */
    private void openCombolEdit(String nameType){
        // Opens the value-type dialog modally; closedCallBack receives its result under the
        // value_type_edit action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fidm_comboitem");
        showParameter.setCustomParam("nametype", nameType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "value_type_edit");
        showParameter.setCloseCallBack( closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理框架抛出的消息内容
     */
    private String[] translateMessage(String text) {
        // Removes one character from each end of the whole text, splits it on commas and removes
        // one character from each end of every part; for example ["parampanel","entity_f7"] gives
        // parampanel and entity_f7.
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0 ; i < msg.length ; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }
    /**
     * The operation is CREATE by default, UPLOAD in upload mode, and EDIT whenever a valid
     * templateId exists, which takes priority over both. The fidm app logs under the template
     * category, other apps under analysis design, and any failure is only logged so it cannot
     * break the save callback.
     */
    private void writeOpLog(OperationResult result){
        try {
            OperationName operationName = OperationName.CREATE;
            if(this.getIsUploadTemplateFileModle()){
                operationName = OperationName.UPLOAD;
            }
            Long templateId=(Long)this.getFormCustomParam("templateId");
            if(LongUtil.isvalidLong(templateId)){
                operationName = OperationName.EDIT;
            }
            long modelId = this.getDMModelId();
            String templateNumber = "";
            if(this.getModel().getValue("number")!=null){
                templateNumber = this.getModel().getValue("number").toString();
            }
            if("fidm".equalsIgnoreCase(this.getBizAppId()))
                super.writeOpLog(OperationCategory.TEMPLATE, operationName, result,"fidm_template", modelId,new Object[]{templateNumber});
            else
                super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, operationName, result,"far_analysisdesign", modelId,new Object[]{templateNumber});
        } catch (Exception ex) {
            this.log.error("dm log erorr", ex);
        }

    }
}
