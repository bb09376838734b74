/*
 * Handles the dataset display form's save, global-variable selection and reset toolbar actions.
 * Saving takes two steps: the savedataset click validates the form and sends a save request to the
 * front-end custom control, and the returned custom event carries the chosen dimension filters and
 * display fields. That event is validated, turned into a DatasetDto and passed to the modal
 * far_dataset_info form. Global variables picked in far_dataset_selectvar come back through
 * closedCallBack and are routed to metadata or dimension handling by the effective source type.
 * Both paths record the variables in the page cache under VAR_SELECT and can push filter or
 * highlight data to the front end.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimEntityNumEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;
import kd.epm.far.formplugin.emr.adapter.EMRDatasetDisplayEditHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Relies on inherited helpers such as checkExist, beforeSave, commonCheck, buildSE,
 * createDataSetDao, buildDataSetDto and reset, so their order of calls below matters.
 */
public class SaveDatasetDisplayPlugin extends AbstractDatasetDisplayPlugin {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The parent handler runs first. Only the resetconfirm callback answered with Yes clears
        // the form; No, or any other callback id, leaves filters and display settings as they are.
        super.confirmCallBack(event);
        if ("resetconfirm".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                reset();
            }
        }
    }

    /**
     * The empty override means the parent class's click handling never runs for this form.
     */
    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only modelselectcallback is acted on. Null return data is ignored, so whatever
        // VAR_SELECT already holds stays in the page cache.
        switch (actionId) {
            case "modelselectcallback":
                if (evt.getReturnData() != null) {
                    selectGlobalVars(evt.getReturnData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String opKey = evt.getItemKey();

        // Starts the save: checks run here, but the dataset is only built later in customEvent,
        // when the front end answers the request sent below.
        if ("savedataset".equals(opKey)) {
            super.itemClick(evt);
            checkExist();
            // EMR变更事件走另外逻辑
            if (Objects.equals(Boolean.TRUE, EMRDatasetDisplayEditHelper.saveToEvent(this))) {
                return;
            }
            // Only an explicit FALSE stops the save here; a null result lets it proceed.
            if (Objects.equals(Boolean.FALSE, beforeSave())) {
                return;
            }
            CustomControl custom = this.getView().getControl("customcontrolap");
            // The request type sent here matches the EVENT_CASCADER_DATA_SAVEDATASET event handled
            // in customEvent, which completes the save.
            DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_SAVEDATASET.toString(), custom);

        } else if ("globalvarselect".equalsIgnoreCase(opKey)) {
            super.itemClick(evt);
            checkExist();
            // Opens the variable picker scoped to the current dmmodel. The callback id must stay
            // equal to the case label in closedCallBack, or the selection is dropped.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_dataset_selectvar");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("dmmodel",getFormCustomParam("dmmodel_id"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "modelselectcallback"));
            this.getView().showForm(formShowParameter);

        } else if ("resetstatus".equalsIgnoreCase(opKey)) {
            super.itemClick(evt);
            // The listener id resetconfirm is what confirmCallBack checks before calling reset.
            this.getView().showConfirm(ResManager.loadKDString("是否确认清空过滤条件和展示设置内容？",
                    "DataSetDisplayPlugin_18", "epm-far-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("resetconfirm"));
        }
    }

    /**
     * The empty override skips any parent binding logic after data is bound.
     */
    @Override
    public void afterBindData(EventObject event) {

    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        // The parent handler has already run, so an event without a name only returns here.
        if (StringUtils.isEmpty(eventName)) {
            return;
        }
        String eventArgs = evt.getEventArgs();

        if (CallBackType.EVENT_CASCADER_DATA_SAVEDATASET.toString().equals(eventName)) {
            // Negative top values and the shared checks are rejected before any parsing of the
            // event payload.
            Boolean check = commonFieldCheck();
            if (!check) {
                return;
            }
            //维度选择的筛选条件
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // The dim entry is a JSON array of string maps; the keys read below are dimNumber and
            // parentid.
            List<Map<String, String>> members = JSON.parseObject(jsonObject.getString("dim"),
                    new TypeReference<List<Map<String, String>>>() {
                    });

            // SourceEntity entries are dropped before the expression and dimension map are built.
            // buildSE still receives the raw eventArgs and the tree selection, so it sees the
            // unfiltered data.
            members = members.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber")))
                    .collect(Collectors.toList());
            String sourceFrom = (String) this.getModel().getValue("sourcefrom");

            String formId = "far_dataset_info";

            // When no variable was ever picked and isChanged is absent, an empty selection is
            // processed. This resolves variables already referenced in the current expression and
            // caches them under VAR_SELECT before the info form opens. Once VAR_SELECT exists,
            // this step is skipped.
            String varSelect = getPageCache().get("VAR_SELECT");
            if (Objects.isNull(varSelect)) {
                if (Objects.isNull(getPageCache().get("isChanged"))) {
                    selectGlobalVars(new HashMap<>());
                }
            }

            DatasetDto datasetDto = createDataSetDao(eventArgs);
            FormShowParameter formShowParameter = new FormShowParameter();
            //元数据、凭证、合并元数据和CSV来源走元数据校验
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(datasetDto.getDataSrcType())||DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
                // ISC metadata, voucher and CSV sources are detected from the sourcefrom field,
                // while BCM metadata is detected from the DTO's source type. These sources skip
                // expression building and buildSE.
                Boolean checkMetadataInfo = beforeSaveMetadata(datasetDto, jsonObject);
                if (!checkMetadataInfo) {
                    return;
                }
            }else{
                // Dimension-based sources build a filter expression from the members, show it in
                // textareafield and store it on the DTO.
                boolean isTemplate = DataSrcTypeEnum.isTemplate(datasetDto.getDataSrcType());
                String queryData = DataSetDisplayUtil.buidExpression(members, isTemplate);
                //把引用关系组装回前台
                this.getModel().setValue("textareafield", queryData);
                datasetDto.setTempExpression(queryData);
                // The parent ids of the filter members are passed as keys to exclude, so only
                // checked dimensions without filter members end up in curMap.
                Map<String, Pair<Boolean,String>> curDimMap=getCurDimMap(members.stream().map(t->t.get("parentid")).collect(Collectors.toSet()), isTemplate);
                if(Objects.nonNull(curDimMap) && curDimMap.size()>0){
                    formShowParameter.setCustomParam("curMap",SerializationUtils.toJsonString(curDimMap));
                }
                //校验数据完整性
                Boolean checkResult = beforeSave();

                // beforeSave runs after textareafield was updated, so it validates the freshly
                // built expression.
                if (!checkResult) {
                    return;
                }
                TreeView treeview = this.getView().getControl("treeviewap");
                List<Map<String, Object>> selectNodeList = treeview.getTreeState().getSelectedNodes();

                buildSE(eventArgs, datasetDto, selectNodeList);
            }


            formShowParameter.setFormId(formId);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("data", SerializationUtils.toJsonString(datasetDto));
            formShowParameter.setCustomParam("isCopy", getFormCustomParam("isCopy"));
            // The id is concatenated to text, so a missing id is passed as the text "null".
            formShowParameter.setCustomParam("dataset_id", "" + getFormCustomParam("dataset_id"));
            formShowParameter.setCustomParam("dataset", getFormCustomParam("dataset"));
            //带着目录参数
            Object cid = this.getView().getFormShowParameter().getCustomParam("categoryid");
            // Without a categoryid parameter the info form receives 0.
            Long categoryId = 0L;
            if (cid != null) {
                categoryId = LongUtil.toLong(cid);
            }
            formShowParameter.setCustomParam("categoryid", categoryId);
            // toString is called directly, so the dmmodel_id parameter must be present on this
            // form.
            formShowParameter.setCustomParam("dmmodel_id",this.getView().getFormShowParameter().getCustomParam("dmmodel_id").toString());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Resolves the chosen dimension and text variables, plus those referenced in the current
     * expression when isChanged is absent, against the selected model. It caches them under
     * VAR_SELECT and pushes member filters for variables the user actually picked. Inside each
     * forEach, a return only skips the current variable.
     */
    private void setDimGlobalVars(String dataSrcType, Object data) {
        TreeView treeview = this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodeList = treeview.getTreeState().getSelectedNodes();
        // Extension nodes are always excluded. For EB models every node except fmoney is kept.
        // fmoney and the nodes of other non-template sources are kept only when isParent is true
        // and the id is a valid long. RPT and CM templates keep every other node.
        Set<Long> selectNodeIds = selectNodeList.stream()
            .filter(t -> {
                // 扩展属性不参与维度校验
                if (t.get("parentid").equals("extend")) {
                    return false;
                }
                // EB模型中除金额字段外均保留
                if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType) && !"fmoney".equals(t.get("id"))) {
                    return true;
                }
                if (!DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSrcType) && !DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
                    return Boolean.parseBoolean(t.get("isParent").toString()) && LongUtil.isValidLong(t.get("id"));
                }
                return true;
            }).map(t -> LongUtil.toLong(t.get("id"))).collect(Collectors.toSet());

        // 获取所有维度
        Long modelSelectId = LongUtil.toLong(this.getModel().getValue("modelselect"));
        String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
        List<DimensionInfo> dimList = (new ModelStrategyEx(modelSelectId, type)).getDim().getDimList();
        // The SE dimension is appended so an SE selection also counts as a selected dimension
        // short number.
        dimList.add(SEUtils.getSEDimensionInfo());
        //选中维度的简码集合
        Set<String> selectNodeNum = dimList.stream()
                .filter(dim -> selectNodeIds.contains(dim.getId()))
                .map(dim -> dim.getShortNumber()).collect(Collectors.toSet());

        // 如果有选择扩展属性，将扩展属性编码加入已选集合
        String extendModel = (String) this.getModel().getValue("extendmodelselect");
        // Extension ids are collected in any case, because they are used later to skip existence
        // checks. They count as selected dimensions only when an extension model is chosen.
        Set<String> extendNums = selectNodeList.stream().filter(t -> "extend".equals((String) t.get("parentid"))).map(t -> String.valueOf(t.get("id"))).collect(Collectors.toSet());
        if (kd.bos.util.StringUtils.isNotEmpty(extendModel)) {
            selectNodeNum.addAll(extendNums);
        }

        // Maps a dimension short number to the member list pushed to the front end. A later
        // variable on the same dimension replaces an earlier one.
        Map<String, List<Map<String, String>>> dimToVModels = Maps.newHashMapWithExpectedSize(8);
        // Data from the picker is a map with dim and text lists. From customEvent it is an empty
        // HashMap, so both lists start null and are replaced by empty lists.
        Map<String, List<DynamicObject>> returnData = (Map<String, List<DynamicObject>>) data;
        List<DynamicObject> returnDimObject = returnData.get("dim");
        List<DynamicObject> returnTextObject = returnData.get("text");

        // 备份选择的变量编码，用于筛选出对应的需要的的表达式信息
        Set<String> varNums = Sets.newHashSetWithExpectedSize(8);
        // varNums holds only the numbers picked in the selection form. Variables found solely in
        // the expression get a varMap entry but no pushed filter.
        if (Objects.isNull(returnDimObject)) {
            returnDimObject = Lists.newArrayListWithExpectedSize(8);
        } else {
            returnDimObject.forEach(item -> {
                varNums.add(item.getString("number"));
            });
        }
        if (Objects.isNull(returnTextObject)) {
            returnTextObject = Lists.newArrayListWithExpectedSize(8);
        } else {
            returnTextObject.forEach(item -> {
                varNums.add(item.getString("number"));
            });
        }

        // 取公式编辑出的全局变量，如果编辑时没有修改
        DatasetDto dataSetDto = new DatasetDto();
        Object isChanged = this.getPageCache().get("isChanged");
        if (Objects.isNull(isChanged)) {
            // Looks up scope 1 variables of the current dmmodel whose numbers appear in the
            // expression. Already picked variables are skipped; TEXT and DIM value types are
            // routed, and any other type is ignored.
            Set<String> expressionVarNums = buildDataSetDto(dataSetDto).getVarNums();
            QFilter filter = new QFilter("number", "in", expressionVarNums);
            filter.and("scope", "=", "1");
            filter.and("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodel_id")));
            Collection<DynamicObject> dyns = DatasetDataReader.getVariables(filter.toArray());
            for (DynamicObject dy : dyns) {
                String number = dy.getString("number");
                if (varNums.contains(number)) {
                    continue;
                }
                String valuetype = dy.getString("valuetype");
                if (DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)) {
                    returnTextObject.add(dy);
                } else if (DmVariableTypeEnum.DIM.getIndex().equals(valuetype)) {
                    returnDimObject.add(dy);
                }
            }
        }

        Map<String, String> varMap = Maps.newHashMapWithExpectedSize(returnDimObject.size() + returnTextObject.size());
        // 维度被隐藏或被作为列维使用时不能支持全局参数填充
        Map<String, RPTDimType> templateDimTypes;
        // For CM templates the cached template dimensions give each short number's RPT dim type.
        // Other sources get an empty map, so verifyDimOverwritten never blocks them.
        if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            List<DimInfo> dimInfoList = SerializationUtils.fromJsonStringToList(getPageCache().get("TEMPLATE_DIMS_CACHE"), DimInfo.class);
            templateDimTypes = Maps.newHashMapWithExpectedSize(dimInfoList.size());
            for (DimInfo dimInfo : dimInfoList) {
                templateDimTypes.put(dimInfo.getShortNumber(), dimInfo.getRptDimType());
            }
        } else {
            templateDimTypes = Maps.newHashMapWithExpectedSize(0);
        }

        if (returnDimObject.size() > 0) {
            returnDimObject.forEach(dynamicObject -> {
                // The default value of a dimension variable is a member id. That member is loaded
                // from the entity named by dimmembertype to learn its dimension short number.
                Long defaultValue = dynamicObject.getLong("defaultvalue");
                //维度实体
                String entityNumber = dynamicObject.getString("dimmembertype");
                DynamicObject memberObject = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "id,number,name,dimension,dimension.shortnumber,dseq", new QFilter("id", "=", defaultValue).toArray());
                DynamicObject dimObject = memberObject.getDynamicObject("dimension");
                String dimShortNum = dimObject.getString("shortnumber");

                // A variable whose dimension is not selected in the filter tree is reported and
                // skipped; the remaining variables are still processed.
                if (!selectNodeNum.contains(dimShortNum)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("全局变量 “%1$s“ 中的维度 “%2$s” 没有在过滤条件中选中，请先选择。", "DataSetDisplayPlugin_30", "epm-far-formplugin"), dynamicObject.getString("number"), dimShortNum));
                    return;
                }

                // 维度被隐藏或被作为列维使用时不能支持全局参数填充
                if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType) && verifyDimOverwritten(dimShortNum, templateDimTypes)) {
                    return;
                }

                // The member's number is looked up again inside the selected model's dimension
                // entity. A variable whose member does not exist there is reported and skipped.
                String dimNumber = DimTypesEnum.getNumberByShortNumber(dimShortNum);
                String dimEntity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
                DynamicObject memberObjectForDataSrc = BusinessDataServiceHelper.loadSingle(dimEntity,
                        "id,name",
                        new QFilter("number", "=", memberObject.getString("number")).and("model", "=", modelSelectId)
                                .and("dimension.shortnumber", "=", dimShortNum).toArray());
                if (Objects.isNull(memberObjectForDataSrc)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("全局变量 “%1$s“ 中的维度成员 “%2$s” 不存在。", "DataSetDisplayPlugin_29", "epm-far-formplugin"), dynamicObject.getString("number"), memberObject.get("name").toString()));
                    return;
                }

                JSONArray varInfo = new JSONArray();
                JSONObject oneVar = new JSONObject();
                varInfo.add(oneVar);
                oneVar.put("number", dynamicObject.getString("number"));
                oneVar.put("name", dynamicObject.getString("name"));
                oneVar.put("dimShortNum", dimShortNum);
                // The varMap key is the variable id, and the value is a one-element JSON array
                // naming the variable and its dimension.
                varMap.put(dynamicObject.getString("id"), varInfo.toJSONString());

                // Expression-only variables stop here: they are cached but do not overwrite the
                // user's filter members.
                if (!varNums.contains(dynamicObject.getString("number"))) {
                    return;
                }
                // Builds a single-member filter with range self for the dimension; the label is
                // the member number followed by its localized name.
                List<Map<String, String>> list = new ArrayList<>();
                Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
                list.add(map);
                map.put("shortNumber", dimShortNum);
                map.put("number", memberObject.getString("number"));
                map.put("dseq", memberObject.getString("dseq"));
                map.put("rangename", RangeEnum.VALUE_10.getNumber());
                map.put("dimnumber", memberObject.getString("dimension.number"));
                map.put("name", ((OrmLocaleValue) memberObject.get("name")).getLocaleValue());
                map.put("range", "self");
                map.put("id", memberObject.getString("id"));
                map.put("label", memberObject.getString("number") + ((OrmLocaleValue) memberObject.get("name")).getLocaleValue());
                map.put("dimension", memberObject.getString("dimension.memberform"));
                dimToVModels.put(dimShortNum, list);
            });
        }

        if (returnTextObject.size() > 0) {
            returnTextObject.forEach(textObject -> {
                // A text default holds comma-separated parts, each prefixed by a dimension short
                // number and a dot. For example, ENT.A;B,ACC.C refers to dimensions ENT and ACC.
                // trim assumes the default value is not null.
                String defaultValue = textObject.getString("defaultvalue");
                //首尾去空格
                defaultValue = defaultValue.trim();
                String[] dimParts = defaultValue.split(",");
                Boolean isFit = Boolean.TRUE;
                for (String dimPart : dimParts) {
                    int first = dimPart.indexOf(".");
                    // A part without a dot only marks the variable as unfit. An unselected or
                    // hidden/row-column template dimension ends processing of this variable at
                    // once.
                    if (first == -1) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前数据集引用的全局变量缺少维度信息，生成数据集后无法复用该变量，请在变量设置中补全维度信息。", "SaveDatasetDisplayPlugin_1", "epm-far-formplugin"));
                        isFit = Boolean.FALSE;
                    } else {
                        String dimShortNum = dimPart.substring(0, first);
                        if (!selectNodeNum.contains(dimShortNum)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("全局变量 “%1$s“ 中的维度 “%2$s” 没有在过滤条件中选中，请先选择。", "DataSetDisplayPlugin_30", "epm-far-formplugin"), textObject.getString("number"), dimShortNum));
                            return;
                        }

                        // 维度被隐藏或被作为列维使用时不能支持全局参数填充
                        if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType) && verifyDimOverwritten(dimShortNum, templateDimTypes)) {
                            return;
                        }
                    }
                }
                if (isFit) {
                    // dataSetDto is shared across text variables; its expression and source fields
                    // are overwritten for each one before decomposition.
                    Map<String, List<Map<String, String>>> tempVModels = Maps.newHashMapWithExpectedSize(8);
                    dataSetDto.setTempExpression(defaultValue);
                    dataSetDto.setDataSrcId(modelSelectId);
                    dataSetDto.setDataSrcType(dataSrcType);
                    dataSetDto.setEbDataset((String) this.getModel().getValue("ebdataset"));
                    // 将组件中填写的表达式分解成 “维度简码”->“成员编码列表” 的形式
                    Map<String, List<Map<String, String>>> dimMemberMap = DataSetDisplayUtil.getExpressionDimInfo(dataSetDto);
                    // Every resolved member needs an id. A member without one does not exist in
                    // the model, and the whole variable is then reported and skipped. Extension
                    // attributes are exempt from this check.
                    for (List<Map<String, String>> tempList : dimMemberMap.values()) {
                        for (Map<String, String> member : tempList) {
                            String shortNumber = member.get("shortNumber");
                            // 扩展属性不校验存在性
                            if (extendNums.contains(shortNumber)) {
                                continue;
                            }
                            if (Objects.isNull(member.get("id"))) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("全局变量 “%1$s“ 中的维度成员 “%2$s” 不存在。", "DataSetDisplayPlugin_29", "epm-far-formplugin"), textObject.getString("number"), member.get("number")));
                                return;
                            }
                        }
                    }
                    tempVModels.putAll(dimMemberMap);

                    JSONArray varInfo = new JSONArray();
                    // One varInfo entry is written per dimension that the expression decomposes
                    // into.
                    for (String dimShortNum : dimMemberMap.keySet()) {
                        JSONObject oneVar = new JSONObject();
                        varInfo.add(oneVar);
                        oneVar.put("number", textObject.getString("number"));
                        oneVar.put("name", textObject.getString("name"));
                        oneVar.put("dimShortNum", dimShortNum);
                    }
                    varMap.put(textObject.getString("id"), varInfo.toJSONString());
                    // As with dimension variables, only picked variables contribute member
                    // filters.
                    if (!varNums.contains(textObject.getString("number"))) {
                        return;
                    }
                    dimToVModels.putAll(tempVModels);
                }
            });
        }

        // VAR_SELECT is written only when at least one variable resolved. Otherwise it stays
        // absent, and the next save repeats the expression scan.
        if (varMap.size() > 0) {
            this.getPageCache().put("VAR_SELECT", SerializationUtils.toJsonString(varMap));
        }

        // With nothing picked, nothing is sent. Otherwise the front end receives the per-dimension
        // members, the range options and the current time.
        if (dimToVModels.isEmpty()) {
            return;
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("dimToVModels", dimToVModels);
        dataObj.put("ranges", DataSetDisplayUtil.getRangeData(dataSrcType));
        dataObj.put("dataType", PropsDataType.CASCADER_VAR_SELECT.toString());
        dataObj.put("t", TimeServiceHelper.now());

        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Returns true and shows a tip when the dimension is hidden or a row/column dimension in the
     * template. A null map or an unknown short number returns false.
     */
    private boolean verifyDimOverwritten(String dimShortNum, Map<String, RPTDimType> templateDimTypes) {
        if(Objects.nonNull(templateDimTypes)) {
            RPTDimType dimType = templateDimTypes.get(dimShortNum);
            if(RPTDimType.HIDDEN == dimType || RPTDimType.ROWCOL == dimType) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度“%1$s”在按表取数中为隐藏维或拓展维，不支持全局变量填充。",
                        "DataSetDisplayPlugin_40", "epm-far-formplugin"), dimShortNum));
                return true;
            }
        }
        return false;
    }

    /**
     * Metadata sources support only text variables. Picked text variables and those referenced in
     * the current expression are combined; varMap entries are cached and the field references are
     * collected for highlighting.
     */
    private void setISCGlobalVars(Object data) {
        Map<String, List<DynamicObject>> returnData = (Map<String, List<DynamicObject>>) data;
        List<DynamicObject> returnTextObject = returnData.get("text");
        // 备份选择的变量编码，用于筛选出对应的需要的的表达式信息
        Set<String> varNums = Sets.newHashSetWithExpectedSize(8);

        // 取公式编辑出的全局变量
        DatasetDto dataSetDto = new DatasetDto();

        // Unlike the dimension path, the expression is scanned whether or not isChanged is set.
        Set<String> expressionVarNums = buildDataSetDto(dataSetDto).getVarNums();
        QFilter filter = new QFilter("number", "in", expressionVarNums);
        filter.and("scope", "=", "1");
        filter.and("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodel_id")));
        Collection<DynamicObject> dyns = DatasetDataReader.getVariables(filter.toArray());
        for (DynamicObject dy : dyns) {
            String valuetype = dy.getString("valuetype");
            if (DmVariableTypeEnum.TEXT.getIndex().equals(valuetype)) {
                // The list is created lazily. With no picked and no referenced text variables it
                // stays null and nothing is cached or sent.
                if (Objects.isNull(returnTextObject)) {
                    returnTextObject = Lists.newArrayListWithExpectedSize(8);
                }
                returnTextObject.add(dy);
            }
        }
        if (Objects.nonNull(returnTextObject)) {
            Map<String, String> varMap = Maps.newHashMapWithExpectedSize(returnTextObject.size());
            List<String> varValueList = Lists.newArrayListWithExpectedSize(returnTextObject.size());
            returnTextObject.forEach(text -> {
                JSONArray varInfo = new JSONArray();
                varNums.add(text.getString("number"));
                // trim assumes the default value is not null.
                String varValue1 = text.getString("defaultvalue");
                //首尾去空格
                varValue1 = varValue1.trim();
                // 维度批量变量形如：HN1.A;B,HN2.B;C
                // 科目形如：ACC1.B{A;B}
                //逗号分隔 拆分
                if (varValue1.contains(",")) {
                    // Brace parts are expanded per member by setColumnVarInfo; other parts are
                    // kept whole. For example, HN1.A;B,ACC1.B{A;B} yields HN1.A;B, ACC1.BA and
                    // ACC1.BB.
                    String[] dimParts = varValue1.split(",");
                    for (String dimPart : dimParts) {
                        if (dimPart.contains("{")) {
                            setColumnVarInfo(dimPart, varValueList);
                        } else {
                            varValueList.add(dimPart);
                        }
                    }
                }
                // 单维度批量变量形如：ENTITY{门店选择1;门店选择2}
                else {
                    // 拆分表达式和过滤条件 HN1{A;B}
                    if (varValue1.contains("{")) {
                        setColumnVarInfo(varValue1, varValueList);
                    } else {
                        varValueList.add(varValue1);
                    }
                }
                // 表达式为 HN1.A;B, 忽略出现空字符串 拆分
                String[] dimParts = varValue1.split(",");
                // The prefix before the first dot of each comma part becomes dimShortNum. A part
                // without a dot, such as ENTITY{a;b}, only raises the tip and adds nothing to
                // varInfo.
                for (String dimPart : dimParts) {
                    JSONObject oneVar = new JSONObject();
                    oneVar.put("number", text.getString("number"));
                    oneVar.put("name", text.getString("name"));
                    int first = dimPart.indexOf(".");
                    if (first == -1) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前数据集引用的全局变量缺少维度信息，生成数据集后无法复用该变量，请在变量设置中补全维度信息。", "SaveDatasetDisplayPlugin_1", "epm-far-formplugin"));
                    } else {
                        String dimShortNum = dimPart.substring(0, first);
                        oneVar.put("dimShortNum", dimShortNum);
                        varInfo.add(oneVar);
                    }
                }
                varMap.put(text.getString("id"), varInfo.toJSONString());
            });
            if (varMap.size() > 0) {
                this.getPageCache().put("VAR_SELECT", SerializationUtils.toJsonString(varMap));
            }

            TreeView treeview = this.getView().getControl("treeviewap");
            List<Map<String, Object>> selectNodeList = treeview.getTreeState().getSelectedNodes();
            // Tree node ids are cast to String, so every selected node must carry a string id.
            Set<String> selectNodeIds = selectNodeList.stream().map(t -> (String) t.get("id")).collect(Collectors.toSet());
            Boolean notExist = Boolean.FALSE;
            // Highlighting is sent when any selected node id, followed by a dot, starts a
            // collected value. For example, node HN1 matches HN1.A;B. The break leaves only the
            // inner loop, which does not change the result.
            for (String nodeId : selectNodeIds) {
                for (String varValue : varValueList) {
                    if (varValue.startsWith(nodeId + ".")) {
                        notExist = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (notExist) {
                // 发送到 vue，进行高亮
                sendMetadataVarCustom(varValueList);
            }
        }
    }

    /**
     * 发送数据给vue控件以高亮需要选中的元数据字段
     *
     * @param varValueList 需要选中的字段
     */
    private void sendMetadataVarCustom(List<String> varValueList) {
        // The current time is sent along with the values and the request type.
        JSONObject dataObj = new JSONObject();
        dataObj.put("defaultvalues", varValueList);
        dataObj.put("dataType", PropsDataType.CASCADER_ISCVAR_SELECT.toString());
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Expects text of the form column{m1;m2}. Only the text before the first brace and the text
     * after it are used, and the final character is dropped as the closing brace.
     */
    private void setColumnVarInfo(String varValue, List<String> varValueList) {
        //拆分出column和members
        String[] split1 = varValue.split("\\{");
        String column = split1[0];
        // substring over the full length returns the same text, so the column is kept unchanged.
        column = column.substring(0, column.length());
        String members = split1[1];
        members = members.substring(0, members.length() - 1);
        String[] split2 = members.split(";");
        // Each member is appended directly to the column without a separator, so ACC1.B with
        // members A and B gives ACC1.BA and ACC1.BB.
        for (String member : split2) {
            varValueList.add(column + member);
        }
    }

    /**
     * The effective source type starts from sourcefrom and is overridden by the CM template, RPT
     * template and BCM metadata checks in that order, so a later matching check wins.
     */
    private void selectGlobalVars(Object data) {
        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        if (DataSetDisplayUtil.isCMTemplate(this.getModel())) {
            // 按深化模板处理
            dataSrcType = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }
        if (DataSetDisplayUtil.isRPTTemplate(this.getModel())) {
            // 按报表模板处理
            dataSrcType = DataSrcTypeEnum.RPT_TEMPLATE.getType();
        }
        if (DataSetDisplayUtil.isBCMMetadata(this.getModel())) {
            dataSrcType = DataSrcTypeEnum.BCM_ISC_METADATA.getType();
        }
        // Sources in NONDIMENSION_LIST take the text-only metadata path; all others are resolved
        // against model dimensions.
        if (DatasetUtil.NONDIMENSION_LIST.contains(dataSrcType)) {
            setISCGlobalVars(data);
        } else {
            setDimGlobalVars(dataSrcType, data);
        }
    }

    /**
     *
     * @param dimKeys:排查启用属性和扩展维
     * @param isTemplate:如果是模板直接可以关联维度展示
     * @return
     */
    private Map<String, Pair<Boolean,String>> getCurDimMap(Set<String> dimKeys,boolean isTemplate){
        // Returns short number to a pair of a flag and the dimension name for each checked tree
        // node that is a model dimension. The flag is true for templates, otherwise only when the
        // dimension appears in groupby or orderfield.
        Map<String,Pair<Boolean,String>> returnMap=Maps.newHashMapWithExpectedSize(16);
        TreeView tree = this.getView().getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            return returnMap;
        }
        //获取已关联的维度
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType((String)  this.getModel().getValue("sourcefrom"), LongUtil.toLong(this.getModel().getValue("modelselect")));
        // Long.valueOf requires modelselect to hold a numeric string.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf((String) this.getModel().getValue("modelselect")), modelType.getType());
        Map<String, DimensionInfo> collect = modelStrategyEx.getDim().getDimList().stream()
                .collect(Collectors.toMap((t) -> t.getId().toString(), Function.identity()));
        //排查扩展维和启用属性
        checkedNodeIds.removeAll(dimKeys);

        // Ids of filter-member parents have already been removed from the checked list, so only
        // dimensions checked without filter members remain. For example, with groupby ENT,ACC and
        // a checked ACC, the entry is ACC mapped to true and its name.
        Set<String> getUsedDim=getUsedDim();
        if(CollectionUtils.isNotEmpty(checkedNodeIds)) {
            for (String checkedNodeId : checkedNodeIds) {
                if (!collect.containsKey(checkedNodeId)) {
                    continue;
                }
                DimensionInfo dimensionInfo = collect.get(checkedNodeId);
                // Checked ids that are not dimensions of the model, such as extension attributes,
                // are skipped above.
                returnMap.put(dimensionInfo.getShortNumber(),new Pair(isTemplate?isTemplate:getUsedDim.contains(dimensionInfo.getShortNumber()),dimensionInfo.getName()));

            }
        }
        return returnMap;
    }
    /**
     * Splits groupby and orderfield on commas without trimming, so ENT, ACC yields ENT and " ACC".
     * Blank fields add nothing.
     */
    private Set<String> getUsedDim(){
        HashSet<String> usedDim=Sets.newHashSetWithExpectedSize(16);
        String groupBy = TypeConversionUtil.getStringValue("groupby", this.getModel());
        if(StringUtils.isNotBlank(groupBy)){
            usedDim.addAll(Arrays.asList(groupBy.split(",")));
        }
        String orderBy = TypeConversionUtil.getStringValue("orderfield", this.getModel());
        if(StringUtils.isNotBlank(orderBy)){
            usedDim.addAll(Arrays.asList(orderBy.split(",")));
        }
        return usedDim;
    }

    /**
     * 针对元数据的保存前的校验
     *
     *
     */
    private Boolean beforeSaveMetadata( DatasetDto datasetDto, JSONObject jsonObject) {
        // 展示字段
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
        // 没有选择任何一个字段的时候异常
        if (datas.size() == 0) {
            // An empty custom field list means no display field was chosen, and the save stops.
            this.getView().showTipNotification(ResManager.loadKDString("请先设置字段与过滤条件。", "DataSetDisplayPlugin_19", "epm-far-formplugin"));
            return Boolean.FALSE;
        }
        // 度量值
        String datasetType = (String) this.getFormCustomParam("dataset_type");
        // Single-valued datasets read the measure from singlevalselect; all other dataset types
        // read it from mulvalue.
        String comboValue = null;
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            comboValue = (String) this.getModel().getValue("singlevalselect");
        } else {
            comboValue = (String) this.getModel().getValue("mulvalue");
        }
        if (kd.bos.util.StringUtils.isEmpty(comboValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置度量值字段。", "DataSetDisplayPlugin_32", "epm-far-formplugin"));
            return Boolean.FALSE;
        }

        // BCM metadata sources skip the query result check; the other metadata sources must pass
        // it.
        if (!DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(datasetDto.getDataSrcType())) {
            Boolean result = queryMetaResultCheck(datasetDto);
            if (!result) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 不管什么类型保存前的共同检查
     *
     * @return
     */
    private Boolean commonFieldCheck() {
        // topfield is optional; its value is cast to Integer when present.
        if (Objects.nonNull(this.getModel().getValue("topfield"))) {
            Integer topValue = (Integer) this.getModel().getValue("topfield");
            // Only negative values are rejected, so 0 passes this check.
            if (topValue < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("“前几数据”必须是正整数。", "DatasetSingleNewPlugin_17", "epm-far-formplugin"));
                return Boolean.FALSE;
            }
        }

        // The shared checks run only after topfield passes.
        if (!commonCheck()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
