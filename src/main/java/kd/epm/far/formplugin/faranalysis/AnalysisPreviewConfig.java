/*
 * Runs a dialog that lets the user set preview parameters and then returns them. On creation it
 * parses the caller's preview JSON into parameter definitions, draws dimension F7, variable F7,
 * text and enum controls for them, and fills their defaults. While the dialog is open,
 * onGetControl replaces multi-select dimension F7 controls using a page-cache map (control key to
 * dimension id) written while the layout was built, and beforeF7Select checks and filters lookups.
 * On OK, click collects the control values into a map, merges them into the same preview JSON
 * (dataset parameters and the query-config dimension list), returns the JSON string and the
 * preview source to the parent, and closes the dialog.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.StringLengthUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.MemberData;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * onGetControl depends on getPage returning the layout built during afterCreateNewData. When no
 * layout was stored, no control is customised.
 */
public class AnalysisPreviewConfig extends AbstractBaseDMFormPlugin implements DynamicPage{

    /**
     * Custom parameter key for the caller's preview JSON string. afterCreateNewData, click,
     * putCustomControlInfo and beforeF7Select all read it, and each call parses it again.
     */
    private static final String PREVIEWDATA = "previewData";

    // ["DIMF7":"1354144441127149568","VARF7":"1354144441127149568"], --基础页
    private static final String DIMF7INFO = "dimf7info";

    // [ "var1":"美元","var2":"测试","var3":"2018"], --基础页文本变量参数
    private static final String VARINFO = "varinfo";
    // [ "dim1":"12314", ], --基础页维度（F7）变量参数
    private static final String DIMVARINFO = "dimvarinfo";

    // 维度panel
    private static final String DIMFLEXPANEL = "dimflexpanel";
    /**
     * Flex panels that createGBVarDynamicControl hides when their area has no elements. The
     * local-variable panel is always hidden there.
     */
    private static final String VARFLEXPANEL = "varflexpanel";
    private static final String LOCALVARFLEXPANEL = "localvarflexpanel";

    // 维度panel
    private static final String DIMPANEL = "dimpanel";
    /**
     * Area key for the variable controls: F7 variables, non-current text variables and enum
     * variables.
     */
    private static final String VARPANEL = "varpanel";


    /**
     * Keys inside each item's dataset object. changeDataSetVarAndParams rewrites these parameter
     * arrays, and paramtype decides which entries it touches ("var" in varParams, "cur"/"curs" in
     * dimParams).
     */
    private static final String VARPARAMS  = "varParams";
    private static final String DIMPARAMS  = "dimParams";
    private static final String PARAMTYPE  = "paramtype";
    private static final String PREVIEWSOURCE  = "previewsource";
    /**
     * In a query-config dimList entry, a non-null isDim other than "0" marks a dimension
     * parameter. Its code picks a single member or a set of members.
     */
    private static final String ISDIM  = "isDim";

    // 临时缓存前端弹窗修改值的
    private static final String TEMPMODIFYVALUE  = "tempmodifyvalue";
    /**
     * Flag on varParams entries, written as the string "true" or "false". "true" means modifyvalue
     * came from the dialog's model value.
     */
    private static final String TEMPVARMODIFYVALUE  = "tempvarmodifyvalue";

    /**
     * p1 ("DIMF7") makes setF7BaseEditElement use the parameter's entity name. p2 ("VARF7") makes
     * it use the dimension entity.
     */
    private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a click listener, and click ignores any other key.
        this.addClickListeners("btnok");

    }

    /**
     * 成员选择器的准备
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The same parsing is repeated in putCustomControlInfo on OK, so both steps see the same
        // parameter list as long as the custom parameter is unchanged.
        List<ParamData> paramDataList = getInitializedData();
        // The source picks who draws the controls. Design analysis uses the shared helper. Module
        // analysis and icon parameters use createGBVarDynamicControl. Any other source draws
        // nothing here but still goes through setDefaultValue.
        String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        // 画布管理器设置的参数初始化
        if(DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName().equals(previewSource)){
            // 动态画界面
            AnalysisCommonOperateHelper.createDynamicControl(paramDataList,this.getView(),this,this.getPageCache());

        }else if(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)
                || DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)){
            //动态画界面
            this.createGBVarDynamicControl(paramDataList);
        }

        // Runs for every source after drawing, so defaults are written whether or not controls
        // were added.
        setDefaultValue(paramDataList);
    }



    /**
     * Delegates parsing of the preview JSON to the shared helper. Nothing is cached, so every call
     * parses the string again.
     */
    private List<ParamData> getInitializedData() {
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        List<ParamData> dimList =  AnalysisCommonOperateHelper.getDimList(eventArgs);
        return dimList;
    }



    @Override
    public void onGetControl(OnGetControlArgs e) {

        // Nothing is customised until a dynamic page has been stored for this view.
        if (this.getPage(this.getView()) != null) {
            // The element is looked up by the requested control key and may be absent. It is still
            // handed to the shared helper.
            Element element = this.getPage(this.getView()).findElementBySign(e.getKey());

            Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
            // The shared helper handles every control first. For multi-select dimension elements,
            // the block below then builds a multi-select F7 and sets it on the event.
            AnalysisCommonOperateHelper.getControl(e, element, dmModelId, this.getView(), this.getModel(),
                this.getPageCache(), this, this, getDatasetId());

            // F7控件个性化
            if(!(element instanceof BaseEditElement) && element instanceof MultiBaseEditElement) {

                // The map is written by addGBDimensionPage. Without it, the control is left as the
                // shared helper produced it.
                String dimF7InfoCache = this.getPageCache().get(DIMF7INFO);
                // 各个F7对应的维度ID
                if (Objects.isNull(dimF7InfoCache)) {
                    return;
                }

                // Maps lowercase control keys to ids. Dimension query-config parameters store
                // their parameter id, and F7 variables store their dimension id. Both are used as
                // dimension ids here.
                Map<String, Long> f7DimInfo = (Map<String, Long>) SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);

                // Keys were lowercased when cached, so the control key is lowercased the same way
                // before lookup.
                String f7KeyNum = e.getKey().toLowerCase();
                Long dimensionId = f7DimInfo.get(f7KeyNum);
                // Keys that are not in the map, such as controls not drawn by addGBDimensionPage,
                // keep the helper's control.
                if (Objects.isNull(dimensionId)){
                    return;
                }
                // Builds a strategy for the model from the modelId custom parameter. It supplies
                // the dimension list, the model type and the F7 builder.
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
                List<DimensionInfo>  allDim = modelStrategyEx.getDim().getDimList(false);
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimensionId);


                // The current selection is passed on so the F7 opens with the members already
                // chosen. An empty collection stands in when nothing is selected yet.
                DynamicObjectCollection selected = Objects.isNull(this.getModel().getValue(e.getKey())) ?
                        new DynamicObjectCollection() :
                        (DynamicObjectCollection)this.getModel().getValue(e.getKey());

                //判断模型是否是标准模型
                boolean isEb = DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType());
                // 使用集合获取标准数据集
                String ebDatset = null;
                // The dataset from the dataset_id custom parameter decides which EB dataset the
                // lookup is bound to.
                DynamicObject dataSet = DatasetDataReader.getDataSet(this.getDatasetId());

                // Examples: a single-valued dataset takes the ebdataset field of its single-DS
                // record; a multi-valued dataset on an EB model uses "default"; a multi-valued
                // dataset on any other model gets null.
                if(!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))){
                    DynamicObject singleDS = DatasetDataReader.getSingleDS(this.getDatasetId());
                    ebDatset = singleDS.getString("ebdataset");
                }else{
                    ebDatset = isEb ? "default" : null;
                }

                // The EB dataset is passed only for EB models. A non-EB model therefore gets null
                // even when its single-valued dataset has an ebdataset value.
                MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(this.getView(), selected, dimensionInfo,
                        isEb ? ebDatset : null, this, e.getKey(), null, false);
                e.setControl(mulF7);
            }

        }
    }

    /**
     * Reads the dataset id from the form's custom parameters. onGetControl passes it both to the
     * shared helper and to the dataset readers.
     */
    private Long getDatasetId() {
        Long datasetId = (Long) getFormCustomParam("dataset_id");
        return datasetId;
    }


    @Override
    public void click(EventObject evt) {
        // Only the OK button is registered, but the key is still checked before acting.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            //返回数据之前需要把值都取出来
            Map<String,Object> customControlInfo = putCustomControlInfo();

            // The JSON is re-read from the custom parameter, so the result starts from what the
            // caller passed in, not from any earlier edit.
            String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);

            // 模块分析的数据先转换成设计分析的结构
            String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
            if(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)){
                eventArgs = AnalysisServiceHelper.moduleStyleRest(eventArgs);
            }

            // Every branch below changes this parsed object in place and serialises it once at the
            // end.
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            //将传来的值设置会传来的数据
            String previewResult = "";

            // Design-analysis previews skip the dataset parameter pass. Every other source first
            // copies dialog values into each item's dataset varParams and dimParams.
            if(DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName().equals(previewSource)){
                previewResult = changeToPreviewResult(jsonObject, customControlInfo);
            }else{
                // 外部预览返回的数据对数据集的参数处理
                JSONObject changedJSONObject = changeDataSetVarAndParams(jsonObject);
                previewResult = changeToPreviewResult(changedJSONObject, customControlInfo);
            }

            // The parent receives the rewritten JSON and the unchanged preview source, so it can
            // tell which flow produced the result.
            Map<String,String> retuanData = Maps.newHashMapWithExpectedSize(2);
            retuanData.put("previewresult",previewResult);
            retuanData.put("previewsource",previewSource);
            this.returnDataToParent(retuanData);
            // The dialog closes only after the data has been handed back.
            this.getView().close();
        }
    }

    /**
     * 将外部预览参数重新赋值处理：如果有动态值，可能改变了。
     */
    private JSONObject changeDataSetVarAndParams(JSONObject jsonObject) {

        // An itemList takes precedence. The single "item" object is used only when no itemList
        // exists, and a missing item is ignored by setDataSetVarAndParam.
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        if(Objects.nonNull(itemListInfo)) {
            for (Object object : itemListInfo) {
                JSONObject itemInfo = (JSONObject) object;
                setDataSetVarAndParam(itemInfo);
            }
        }else{

            JSONObject itemInfo = jsonObject.getJSONObject("item");
            setDataSetVarAndParam(itemInfo);
        }
        // Returns the same object it received, now changed in place.
        return jsonObject;
    }

    /**
     * Merges dialog values into one item's dataset parameters. A stored modifyvalue is kept unless
     * its flag says it came from the dialog, in which case it is refreshed from the model. A
     * parameter with no modifyvalue takes the model value when there is one. Model fields are read
     * by the lowercase parameter number.
     */
    private void setDataSetVarAndParam(JSONObject itemInfo){
        if(Objects.nonNull(itemInfo)) {
            JSONObject dataSetInfo = itemInfo.getJSONObject("dataset");
            if (Objects.nonNull(dataSetInfo)) {
                JSONArray varParams = dataSetInfo.getJSONArray(VARPARAMS);
                // An absent or empty varParams array skips straight to dimParams.
                if (Objects.nonNull(varParams) && varParams.size() > 0) {
                    for (Object varParam : varParams) {
                        JSONObject varInfo = (JSONObject)varParam;
                        String paramType = varInfo.getString(PARAMTYPE);
                        // Only "var" parameters are handled. Other types in varParams pass through
                        // untouched.
                        if("var".equals(paramType)){
                            // 判断弹窗修改过的状态和值
                            String modifyValue = varInfo.getString("modifyvalue");
                            // The lowercase form of this number is the model field of the matching
                            // control.
                            String varNum = varInfo.getString("number");
                            //存量的参数
                            if(StringUtils.isNotEmpty(modifyValue)){
                                // Example: modifyvalue "A" with no flag stays "A" and gets the
                                // flag "false". With the flag true, it is replaced by the field's
                                // current value, even when that value is null.
                                Boolean tempModifyValue = varInfo.getBoolean(TEMPVARMODIFYVALUE);
                                if(Objects.nonNull(tempModifyValue) && tempModifyValue){
                                    String tempModify = (String)this.getModel().getValue(varNum.toLowerCase(Locale.ENGLISH));
                                    varInfo.put("modifyvalue",tempModify);
                                }else{
                                    // Re-putting the stored value leaves it unchanged. Writing
                                    // "false" records that it did not come from the dialog.
                                    varInfo.put("modifyvalue",modifyValue);
                                    varInfo.put(TEMPVARMODIFYVALUE,"false");
                                }
                            }else{ //新增的参数
                                // A parameter with no modifyvalue is treated as new. Example: a
                                // model value "B" sets modifyvalue to "B" and the flag to "true".
                                // A null model value only sets the flag to "false".
                                Object val = this.getModel().getValue(varNum.toLowerCase(Locale.ENGLISH));
                                if(Objects.isNull(val)){
                                    varInfo.put(TEMPVARMODIFYVALUE,"false");
                                }else{
                                    varInfo.put(TEMPVARMODIFYVALUE,"true");
                                    varInfo.put("modifyvalue",val);
                                }

                            }
                        }
                    }
                }

                // Only "cur" and "curs" dimension parameters take values from the dialog.
                // addGBDimensionPage draws these as text fields in the dimension area.
                JSONArray dimParams = dataSetInfo.getJSONArray(DIMPARAMS);
                if (Objects.nonNull(dimParams) && dimParams.size() > 0) {
                    for (Object dimParam : dimParams) {
                        JSONObject dimInfo = (JSONObject)dimParam;

                        String dimNum = dimInfo.getString("number");
                        String paramType = dimInfo.getString(PARAMTYPE);
                        if("cur".equals(paramType) || "curs".equals(paramType)){
                            // 判断弹窗修改过的状态和值
                            String modifyValue = dimInfo.getString("modifyvalue");
                            //存量的参数
                            if(StringUtils.isNotEmpty(modifyValue)){
                                Boolean tempmodifyvalue = dimInfo.getBoolean(TEMPMODIFYVALUE);
                                if(Objects.nonNull(tempmodifyvalue) && tempmodifyvalue){
                                    // The field is a text control, so its value is read as a
                                    // String. A true flag overwrites modifyvalue with whatever the
                                    // field holds now.
                                    String tempModifyValue = (String)this.getModel().getValue(dimNum.toLowerCase(Locale.ENGLISH));
                                    dimInfo.put("modifyvalue",tempModifyValue);
                                }else{
                                    // As with variables, a stored value without a true flag is
                                    // kept and marked "false".
                                    dimInfo.put("modifyvalue",modifyValue);
                                    dimInfo.put(TEMPMODIFYVALUE,"false");
                                }
                            }else{ //新增的参数
                                // Unlike variables, a new dimension parameter is written only when
                                // the field is non-empty. An empty field leaves it without a flag
                                // or a modifyvalue.
                                String modifyvalue = (String)this.getModel().getValue(dimNum.toLowerCase(Locale.ENGLISH));
                                if(StringUtils.isNotEmpty(modifyvalue)){
                                    dimInfo.put("modifyvalue",modifyvalue);
                                    dimInfo.put(TEMPMODIFYVALUE,"true");
                                }

                            }
                        }
                    }

                }
            }
        }
    }


    /**
     * 在这里把需要修改的维度成员和自定义变量赋值
     */
    public String changeToPreviewResult(JSONObject jsonObject,Map<String,Object> memberSource){
        // itemList may be absent, for example with a single "item". In that case the error and
        // data handling below is skipped.
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        // 没有维度成员的时候返回的数据增加报错信息
        boolean notSelectDefaultParam = false;
        // Checks whether any dimension lacks members. An entry whose value is an empty Set raises
        // the flag and stops the scan. putCustomControlInfo can produce such a set when every
        // selected row lacks fbasedataid.
        for (Map.Entry<String,Object> entry : memberSource.entrySet()) {
            Object tempValue = entry.getValue();
            if (tempValue instanceof Map) {
                Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
                if (Objects.isNull(memberMap)) {
                    notSelectDefaultParam = true;
                    break;
                }
            } else if (tempValue instanceof Set) {
                Set<Map<String, Object>> memberSet = (Set<Map<String, Object>>) entry.getValue();
                if(Objects.isNull(memberSet) || memberSet.isEmpty()) {
                    notSelectDefaultParam = true;
                    break;
                }
            }
        }
        // These keys exist only when putCustomControlInfo found at least one variable value or F7
        // variable member.
        Map<String, String> varInfo = (Map<String, String>)memberSource.get(VARINFO);
        Map<String, ParamData> dimVarInfo = (Map<String, ParamData>)memberSource.get(DIMVARINFO);

        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {

            if (Objects.nonNull(varInfo) || Objects.nonNull(dimVarInfo)) {
                // queryConfig must be present whenever either map exists. Only dimList entries
                // whose number matches a key receive values.
                JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
                if (Objects.nonNull(dimList)) {

                    dimList.forEach(globalVar -> {
                        JSONObject globalVarObject = (JSONObject) globalVar;
                        String globalNum = globalVarObject.getString("number");
                        // 弹窗修改过的存量参数，那么需要赋值给查询配置的参数默认值。新增的参数没有默认值。
                        if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                            // Text and enum variable values overwrite the entry's defaultvalue.
                            globalVarObject.put("defaultvalue", varInfo.get(globalNum));
                        }
                        // F7基础参数也有成员信息，需要增加赋值
                        if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                            // F7 variables get the member id, number and name that
                            // putCustomControlInfo wrote into the ParamData. The id serves as
                            // defaultvalue, the way that method sets it.
                            ParamData paremData = dimVarInfo.get(globalNum);
                            String memberNumber = paremData.getMembernum();
                            String memberName = paremData.getMembername();
                            String defaultValue = paremData.getDefaultvalue();
                            globalVarObject.put("membername", memberName);
                            globalVarObject.put("defaultvalue", defaultValue);
                            globalVarObject.put("membernum", memberNumber);
                            JSONObject member = new JSONObject();
                            MemberData memberData = paremData.getMember();
                            // Falls back to the ParamData's own fields when there is no
                            // MemberData. From click this does not happen, because
                            // putCustomControlInfo always sets MemberData for the F7 variables it
                            // records.
                            if (Objects.isNull(memberData)) {
                                member.put("id",paremData.getDefaultvalue());
                                member.put("name",paremData.getMembername());
                                member.put("number",paremData.getMembernum());
                            } else {
                                member.put("id",memberData.getId());
                                member.put("name",memberData.getName());
                                member.put("number",memberData.getNumber());
                            }
                            globalVarObject.put("member", member);
                        }

                    });
                }
            }
        }

        if (Objects.nonNull(itemListObject)) {
            for (Object o : itemListObject) {

                JSONObject itemObject = (JSONObject) o;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if (Objects.nonNull(datasetObject)) {
                    // Only items with a dataset are affected. Each gets a localized error message
                    // when members are missing; otherwise its "data" field is removed.
                    if (notSelectDefaultParam) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("msg", ResManager
                                .loadKDString("请设置默认的维度成员。", "AnalysisServiceHelper_6", "epm-far-formplugin", new Object[]{}));
                        itemObject.put("error", error);
                    } else {
                        itemObject.remove("data");
                    }
                }
            }
        }

        // 判断维度或变量是否已设置成员，未设置的不返回成员信息
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
        // Unlike the block above, this reads dimList without a null check, so queryConfig.dimList
        // must exist.
        if(dimListObject.size() > 0){
            for (Object o : dimListObject) {
                JSONObject dimOrVarObject = (JSONObject) o;
                // For a dimension parameter, shortNumber is the key under which
                // putCustomControlInfo stored its selection.
                if(Objects.nonNull(dimOrVarObject.getString(ISDIM)) && !"0".equals(dimOrVarObject.getString(ISDIM))){
                    String shortNumber = dimOrVarObject.getString("shortNumber");
                    // The TEXT code takes a single member map and the NUMBER code takes a set of
                    // members. Example: shortNumber "ENT" with {id, number, name} becomes the
                    // entry's member.
                    if(VariableTypeEnum.TEXT.getStringCode().equals(dimOrVarObject.getString(ISDIM)) && Objects.nonNull(memberSource.get(shortNumber))){
                        dimOrVarObject.put("member",memberSource.get(shortNumber));
                    }
                    if(VariableTypeEnum.NUMBER.getStringCode().equals(dimOrVarObject.getString(ISDIM)) && Objects.nonNull(memberSource.get(shortNumber))){
                        dimOrVarObject.put("members",memberSource.get(shortNumber));
                    }

                    // A member from the incoming JSON is dropped when it is empty, when nothing
                    // was collected at all, or when nothing was selected for this shortNumber.
                    // That way only dialog selections are returned.
                    if(Objects.nonNull(dimOrVarObject.getJSONObject("member")) && (dimOrVarObject.getJSONObject("member").size() == 0 || memberSource.size() == 0 || Objects.isNull(memberSource.get(shortNumber)))){
                        dimOrVarObject.remove("member");
                    }
                    // Applies the same rule to multi-member lists.
                    if(Objects.nonNull(dimOrVarObject.getJSONArray("members")) && (dimOrVarObject.getJSONArray("members").size() == 0 || memberSource.size() == 0 || Objects.isNull(memberSource.get(shortNumber)))){
                        dimOrVarObject.remove("members");
                    }

                }else if(VariableTypeEnum.DIM.getStringCode().equals(dimOrVarObject.getString("valuetype"))){
                    // F7 variable entries that putCustomControlInfo did not record lose all member
                    // fields, including any copied from the incoming JSON.
                    String varParamNumber = dimOrVarObject.getString("number");
                    Map<String, ParamData> dimVarInfo2 = (Map<String, ParamData>)memberSource.get(DIMVARINFO);
                    if(Objects.isNull(dimVarInfo2) || Objects.isNull(dimVarInfo2.get(varParamNumber))){
                        dimOrVarObject.remove("member");
                        dimOrVarObject.remove("membername");
                        dimOrVarObject.remove("defaultvalue");
                        dimOrVarObject.remove("membernum");
                    }
                }
            }
        }

        // Adds localized strings from AnalysisServiceHelper. The primaryKey is written back with
        // the value it already had.
        jsonObject.put("i18n",AnalysisServiceHelper.getI18n());
        jsonObject.put("primaryKey",jsonObject.getString("primaryKey"));

        // Serialised with fastjson. This string is what click returns as previewresult.
        return jsonObject.toJSONString();
    }




    /**
     * Builds a single-select F7 for a dimension or F7 variable parameter and adds it to the given
     * area. Its key is the lowercase parameter number, which matches the page-cache keys and the
     * model field names used elsewhere.
     */
    private void setF7BaseEditElement(Area varArea, String F7Type, ParamData paramData, Integer index,String sourceName) {
        String dimNumber = paramData.getNumber();
        // The display name is shortened with StringLengthUtil using a limit of 20. The number is
        // used unchanged apart from lowercasing.
        String dimName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String entityName = "";
        // The F7 type picks the entity. A type that is neither pair value leaves the entity name
        // empty.
        if (DYNF7TYPE.p1.equals(F7Type)) {
            entityName = paramData.getEntityName();
        } else if (DYNF7TYPE.p2.equals(F7Type)) {
            entityName = paramData.getDimentity();
        }
        BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);

        // The index passed in sets this control's position in the preview styling.
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index,sourceName);

        varArea.addElement(baseEdit);

    }

    /**
     * Same as setF7BaseEditElement but multi-select. It always uses the parameter's entity name
     * and sets the button icon class. onGetControl later replaces these controls with
     * model-specific multi F7s.
     */
    private void setF7MultiBaseEditElement(Area varArea, ParamData paramData, Integer index,String sourceName) {
        String dimNumber = paramData.getNumber();
        String dimName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String entityName = paramData.getEntityName();

        // The key is lowercased like the single-select key, so the DIMF7INFO lookup in
        // onGetControl finds it.
        MultiBaseEditElement baseEdit = new MultiBaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        baseEdit.setBtnFontClass("kdfont kdfont-zidingyi");

        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index,sourceName);

        varArea.addElement(baseEdit);
    }


    /**
     * 	添加GB 维度Page
     * @param F7DIMArea 维度F7区域
     * @param varArea 文本自定义区域
     * @param dimList 维度参数列表
     * @param sourceName 来源名称
     * @param curShortList 当期维度列表
     */
    public void addGBDimensionPage(Area F7DIMArea, Area varArea, List<ParamData> dimList,String sourceName, List<String>  curShortList) {

        // Dimension F7s count positions with dimIndex. Every other control shares varIndex,
        // including current-period text fields placed in the dimension area. The key-to-id map is
        // cached under DIMF7INFO when the dimension area has elements or the map is non-empty,
        // which is what onGetControl reads.
        Integer dimIndex = 1;
        Integer varIndex = 1;
        Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);
        for (ParamData paramData : dimList) {
            // 判断是否是维度F7
            if (AnalysisCommonOperateHelper.isDimQueryConfig(paramData)) {
                // The TEXT code draws a single-select F7 and the NUMBER code a multi-select one.
                // Any other code draws nothing but still advances dimIndex and is recorded in the
                // map.
                if (Objects.equals(VariableTypeEnum.TEXT.getStringCode(), paramData.getIsDim())) {

                    setF7BaseEditElement(F7DIMArea, DYNF7TYPE.p1, paramData, dimIndex,sourceName);

                } else if (Objects.equals(VariableTypeEnum.NUMBER.getStringCode(), paramData.getIsDim())) {

                    setF7MultiBaseEditElement(F7DIMArea, paramData, dimIndex,sourceName);
                }
                dimIndex++;

                String paramNumber = paramData.getNumber();
                // For dimension query-config parameters, the parameter id is cached as the value
                // onGetControl resolves against the model's dimensions.
                Long paramId = Long.valueOf(paramData.getId());
                dimListInfo.put(paramNumber.toLowerCase(), paramId);

            } else if (AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)) {

                // F7 variables go to the variable area and cache their dimension id instead of the
                // parameter id.
                setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex++, sourceName);
                Long dimId = Long.valueOf(paramData.getDimid());
                String paramNumber = paramData.getNumber();
                dimListInfo.put(paramNumber.toLowerCase(), dimId);

            } else if (AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData)) {
                String paramType = paramData.getParamtype();
                // "cur"/"curs" text parameters sit with the dimensions. setDataSetVarAndParam
                // later reads them back as dimension parameters.
                if ("cur".equals(paramType) || "curs".equals(paramType)) {
                    AnalysisCommonOperateHelper.setTextEditElement(F7DIMArea,paramData, varIndex++, sourceName);
                }else {
                    AnalysisCommonOperateHelper.setTextEditElement(varArea, paramData, varIndex++, sourceName);
                }

            } else if (AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)) {

                // Enum variables always go to the variable area.
                AnalysisCommonOperateHelper.setEnumEditElement(varArea, paramData, varIndex++, sourceName);

            }
        }

        // 将当期维度放在维度面板中
        for(String cur : curShortList){
            // Each current-period short number becomes a text field whose key and label are that
            // short number. All of them share the current varIndex because it is not advanced
            // here.
            TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(cur, cur, varIndex, "");
            F7DIMArea.addElement(textEditElement);
        }

        // 如果维度列表参数不为空，则保存本地
        if( F7DIMArea.getElementListList().size() > 0 || dimListInfo.size() > 0){
            // 保存各个F7对应的维度ID
            this.getPageCache().put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
        }

    }

    /**
     * Convenience overload that adds no current-period fields.
     */
    public void addGBDimensionPage(Area F7DIMArea, Area varArea, List<ParamData> dimList,String sourceName) {
        addGBDimensionPage(F7DIMArea, varArea, dimList, sourceName, Collections.EMPTY_LIST);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // The base handling runs first. The checks below can still cancel the selection by
        // throwing.
        super.beforeF7Select(args);
        // 动态添加的F7，它的key跟公式相关
        String dimKey = ((BasedataEdit)args.getSource()).getKey();

        // 选择期间前必须先选择情景
        Control scenarioControl = this.getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
        // The period lookup is blocked with a business error when a scenario control exists but
        // has no value. Other keys, or forms without a scenario control, skip this check.
        if(DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl) &&
                this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null){
            throw new KDBizException(ResManager
                    .loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin", new Object[] {}));
        }


        // Falls back to the modelId custom parameter. A non-zero model id derived from the preview
        // data replaces it.
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        // 优先使用预览数据中的modelid
        Object previewData = this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        Long convertModelId = AnalysisServiceHelper.convertModelId(previewData);
        if(convertModelId != 0L){
            dmModelId = convertModelId;
        }

        // Filters are added for this dimension key against the chosen model, using the current
        // model values and page cache.
        AnalysisCommonOperateHelper.addF7Filter(args, this.getModel(),this.getPageCache(),this.getView(),dimKey,dmModelId);

    }

    /**
     * 参数赋值，选择维度成员变量参数之后，需要在弹出框中展示当前选择的值，然后获取这个值进行传递
     * 返回的数据结构是：
     * ["java.util.Map",{"var1":"美元","var2":"测试","var3":"2018"}]
     */
    private Map<String, Object> putCustomControlInfo() {

        // Result shape: shortNumber maps to a member map (single select) or a set of member maps
        // (multi select). VARINFO holds text and enum values by number, and DIMVARINFO holds
        // updated F7-variable ParamData by number. The two maps are added only when non-empty.
        Map<String, Object> customControlInfo = Maps.newHashMapWithExpectedSize(8);

        // 用于保存文本和枚举变量的值
        Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(8);
        // 用于保存F7维度成员信息
        Map<String, ParamData> dimVarInfo = Maps.newHashMapWithExpectedSize(6);

        String eventArgs = (String) getView().getFormShowParameter().getCustomParam(
                PREVIEWDATA);
        // Parameters are parsed again from the preview JSON, so this ParamData is a fresh copy
        // that can be changed without touching afterCreateNewData's list.
        List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
        for (ParamData paramData : dimList) {

            String paramNumber = paramData.getNumber();
            IDataEntityProperty paramProperty = getModel().getProperty(paramNumber);
            // Only parameters that have a model property are read. Parameters drawn as no control
            // are skipped.
            if (Objects.nonNull(paramProperty)) {
                if(AnalysisCommonOperateHelper.isDimQueryConfig(paramData)){

                    // Single-select dimensions take the same path with or without MemberData: when
                    // the field has a value, its id, number and name go under shortNumber.
                    if(Objects.equals("1",paramData.getIsDim())){

                        MemberData memberData = paramData.getMember();
                        if(Objects.nonNull(memberData)){
                            DynamicObject memberDynamicObject = (DynamicObject)getModel().getValue(paramNumber.toLowerCase());
                            if(Objects.nonNull(memberDynamicObject)){
                                Map<String, Object> member =Maps.newHashMapWithExpectedSize(3);
                                // The id is stored as a string, along with the number and name
                                // read from the selected member.
                                member.put("id", (Object) memberDynamicObject.getString("id"));
                                member.put("number",memberDynamicObject.getString("number"));
                                member.put("name", (Object) memberDynamicObject.getString("name"));
                                String shortNum = paramData.getShortNumber();

                                customControlInfo.put(shortNum, member);
                            }
                        }else{
                            Object dimValue = getModel().getValue(paramNumber.toLowerCase());
                            if(Objects.nonNull(dimValue)){
                                DynamicObject memberDynamicObject = (DynamicObject)getModel().getValue(paramNumber.toLowerCase());
                                if(Objects.nonNull(memberDynamicObject)){
                                    Map<String, Object> member =Maps.newHashMapWithExpectedSize(3);
                                    member.put("id", (Object) memberDynamicObject.getString("id"));
                                    member.put("number",memberDynamicObject.getString("number"));
                                    member.put("name", (Object) memberDynamicObject.getString("name"));
                                    String shortNum = paramData.getShortNumber();

                                    customControlInfo.put(shortNum, member);
                                }
                            }
                        }

                    }else if(Objects.equals("2", paramData.getIsDim())){

                        // Multi-select dimensions: each row of the collection holds its member
                        // under fbasedataid. Both branches build the set the same way.
                        List<MemberData> memberDataList = paramData.getMembers();
                        if(Objects.nonNull(memberDataList) && !memberDataList.isEmpty()){
                            DynamicObjectCollection memberCollection = (DynamicObjectCollection)getModel().getValue(paramNumber.toLowerCase());
                            if (!Objects.isNull(memberCollection) && !memberCollection.isEmpty()) {

                                Set<Map<String, Object>> memberSet = Sets
                                        .newHashSetWithExpectedSize(
                                                memberCollection.size());
                                for (DynamicObject dy : memberCollection) {
                                    DynamicObject fbasedataid = dy.getDynamicObject("fbasedataid");
                                    // Rows without a member are skipped. The set can therefore end
                                    // up empty, which changeToPreviewResult reports as a missing
                                    // default member.
                                    if(Objects.isNull(fbasedataid)){
                                        continue;
                                    }
                                    Map<String, Object> member =Maps.newHashMapWithExpectedSize(3);

                                    member.put("id", (Object) fbasedataid.getString("id"));
                                    member.put("number", fbasedataid.getString("number"));
                                    member.put("name", (Object) fbasedataid.getString("name"));
                                    memberSet.add(member);
                                }

                                String shortNum = paramData.getShortNumber();

                                customControlInfo.put(shortNum, memberSet);
                            }
                        }else{
                            Object dimValue = getModel().getValue(paramNumber.toLowerCase());
                            if(Objects.nonNull(dimValue)){
                                DynamicObjectCollection memberCollection = (DynamicObjectCollection)getModel().getValue(paramNumber.toLowerCase());
                                if (!Objects.isNull(memberCollection) && !memberCollection.isEmpty()) {

                                    Set<Map<String, Object>> memberSet = Sets
                                            .newHashSetWithExpectedSize(
                                                    memberCollection.size());
                                    for (DynamicObject dy : memberCollection) {
                                        DynamicObject fbasedataid = dy.getDynamicObject("fbasedataid");
                                        if(Objects.isNull(fbasedataid)){
                                            continue;
                                        }
                                        Map<String, Object> member =Maps.newHashMapWithExpectedSize(3);

                                        member.put("id", (Object) fbasedataid.getString("id"));
                                        member.put("number", fbasedataid.getString("number"));
                                        member.put("name", (Object) fbasedataid.getString("name"));
                                        memberSet.add(member);
                                    }

                                    String shortNum = paramData.getShortNumber();

                                    customControlInfo.put(shortNum, memberSet);
                                }
                            }

                        }

                    }


                }else if(AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)){

                    // F7 variables are read by the parameter number without lowercasing, unlike
                    // the dimension F7s above.
                    DynamicObject modelObject = (DynamicObject)getModel().getValue(paramNumber);
                    if (Objects.nonNull(modelObject)) {
                        DynamicObject dimension = modelObject.getDynamicObject("dimension");
                        String id = String.valueOf(modelObject.getPkValue());
                        String modelName = modelObject.getLocaleString("name").getLocaleValue();
                        // Combines the dimension short number with the member number. Example:
                        // dimension "ENT" and member "A01" give "ENT.A01".
                        String modelNumber = dimension.getString("shortnumber") + "." + modelObject.getString("number");

                        // The same id, number and name are written both to the ParamData fields
                        // and to its MemberData. changeToPreviewResult copies both into the query
                        // config.
                        paramData.setDefaultvalue(id);
                        paramData.setMembernum(modelNumber);
                        paramData.setMembername(modelName);

                        MemberData memberData = paramData.getMember();
                        if (Objects.isNull(memberData))
                            memberData = new MemberData();

                        memberData.setId(id);
                        memberData.setName(modelName);
                        memberData.setNumber(modelNumber);

                        paramData.setMember(memberData);

                        dimVarInfo.put(paramNumber, paramData);
                    }
                }else if(AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData)
                                || AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)){
                    String paramType = paramData.getParamtype();
                    // Only "var" text and enum parameters are collected. "cur"/"curs" text values
                    // reach the result through setDataSetVarAndParam instead.
                    if(Objects.nonNull(paramType) && "var".equals(paramType)){
                        String modelName = (String)getModel().getValue(paramNumber);
                        varInfo.put(paramNumber, modelName);
                    }

                }
            }
        }


        // Absent keys, rather than empty maps, tell changeToPreviewResult that nothing was
        // collected.
        if (varInfo.size() > 0) {
            customControlInfo.put(VARINFO, varInfo);
        }
        if (dimVarInfo.size() > 0) {
            customControlInfo.put(DIMVARINFO, dimVarInfo);
        }

        return customControlInfo;
    }


    /**
     * 设置默认值，对变量参数的操作，首先需要知道是那个参数发生的改变，既然发生改变肯定是在model中进行赋值操作
     */
    private void setDefaultValue(List<ParamData> all) {
        // The helper gets the preview source alongside the full parameter list, the view and the
        // model.
        String previewSource = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        AnalysisCommonOperateHelper.setDefaultValue(all, this.getView(), this.getModel(),previewSource);

    }


    /**
     * 创建组件图界面
     * 显示两个区域一个显示维度一个显示变量
     *
     */
    private void createGBVarDynamicControl(List<ParamData> dimList) {

        // 维度面板
        Page page = new Page();
        // 维度区域
        Area F7DIMArea = new Area(DIMPANEL);
        // The dimension area holds dimension F7s and current-period text fields. The variable area
        // holds F7, text and enum variables.
        Area varArea = new Area(VARPANEL);


        // Calls the overload with no current-period list and an empty source name. This also
        // writes DIMF7INFO for onGetControl.
        addGBDimensionPage(F7DIMArea, varArea, dimList, "");


        // An empty area is left off the page and its flex panel is hidden, so the dialog shows no
        // blank section.
        if(F7DIMArea.getElementListList().size() > 0){
            page.addArea(F7DIMArea);
        }else{
            this.getView().setVisible(Boolean.FALSE, DIMFLEXPANEL);
        }

        if(varArea.getElementListList().size() > 0){
            page.addArea(varArea);
        }else{
            this.getView().setVisible(Boolean.FALSE, VARFLEXPANEL);
        }
        // The local-variable panel is hidden in this flow regardless of content.
        this.getView().setVisible(Boolean.FALSE, LOCALVARFLEXPANEL);

        // 界面展示
        if(F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0) {
            // The page is stored and rendered only when at least one area has controls. With none,
            // getPage stays empty and onGetControl does nothing.
            setPage(this.getView(), page);

            // Pushes the built layout to the view after it has been stored.
            page.updatePage(this.getView());
        }

    }

}
