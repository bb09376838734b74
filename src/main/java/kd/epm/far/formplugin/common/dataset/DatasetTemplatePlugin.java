/*
 * Lets a user build a multi-row dataset from a consolidation model's report template, picking one
 * member for each page dimension in a cascader custom control. Choosing a model reloads the
 * template combo, and choosing a template (initCustom) works out the page dimensions, caches their
 * numbers, fills the tree and sends the cascader its initial data. The toolbar buttons only ask
 * the cascader to send its selection back, and the reply arrives in customEvent. queryResult then
 * opens an embedded preview, and saveResult opens a modal save form, both through buildDatasetDto,
 * which runs buildExpression and then buildColumnHeader. Page-cache entries tie the steps
 * together: dimension numbers from initialisation, the column header from the last preview, which
 * a save of a new dataset needs, and the $Cur map from the last expression.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.bcm.dto.BcmTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Form plugin for the template-based dataset editor; it handles both new datasets and editing an
 * existing one, chosen by the form's operation status.
 */
public class DatasetTemplatePlugin extends AbstractBaseDMFormPlugin {
    /**
     * Used only to log failures while fetching preview results.
     */
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(DatasetTemplatePlugin.class);

    /**
     * Key of the cascader custom control; every sendToVue and sendDataInitVue call in this class
     * targets it.
     */
    private static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Combo holding the consolidation model id; its value is read as a String and converted to
     * Long wherever a model id is needed.
     */
    private static final String MODELSELECT = "modelselect";
    /**
     * Multi-select combo whose options are column header keys; its comma-separated value becomes
     * the DatasetDto value.
     */
    private static final String MULVALUE = "mulvalue";
    private static final String TEMPLATE = "template";
    private static final String RESULT = "result";
    private static final String TREEVIEWAP = "treeviewap";
    /**
     * Page-cache key under which initTreeNode stores the serialized tree root.
     */
    private static final String ROOTNODECACHE = "rootnode";

    private static final String SAVEDATASET = "savedataset";
    /**
     * Key in the template area map whose entries name the template's page dimensions; only the
     * keys are used.
     */
    private static final String PAGE_DIM = "pageDim";
    private static final String QUERYBUTTON = "querybutton";

    private static final String DATASETTABLEFLEXPANELAP = "datasettableflexpanelap";
    /**
     * Page-cache key for the set of dimension numbers the cascader must fill; buildDatasetDto
     * compares its size with the submitted selection.
     */
    private static final String PAGE_CACHE_DIMS = "pageCacheDims";

    /**
     * Column header JSON cached by the last preview; a save of a new dataset depends on it.
     */
    private static final String PAGE_CACHE_COLUMN_HEADER = "pageCacheColumnHeader";

    /**
     * Map of dimensions that buildExpression filled with $Cur, forwarded to the save form as
     * curMap.
     */
    private static final String PAGE_CACHE_CUR_MAP = "pageCacheCurMap";
    private static final String ISCOPY = "isCopy";
    private static final String CATEGORYID = "categoryid";

    /**
     * Action id of the multi-member F7; closedCallBack matches returned data by this prefix.
     */
    private static final String F7_KEY = "f7_key";


    /**
     * Dimension numbers always placed first in the page-dimension list by initCustom; any template
     * page dimension with the same number is skipped by buildDimInfo.
     */
    private static final Set<String> defaultShortNumber = Sets.newHashSet(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.CURRENCY.getNumber()
    );

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both toolbars are registered so that itemClick receives the query and save buttons.
        this.addItemClickListeners("buttontoolbarap", "advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The source field stays read-only after every data bind.
        getView().setEnable(Boolean.FALSE, "sourcefrom");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //状态
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // A new form only fills the model combo; any other status reloads the dataset passed in
        // dataset_id.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            afterCreateNewDataNew();
        } else {
            afterCreateNewDataEdit();
        }
    }


    /**
     * Fills the model combo with the usable consolidation models. The given id is selected, and
     * its templates loaded, only when it is among those models; otherwise nothing is selected.
     */
    public void buildModelComboEdit(Long modelId) {
        List<DynamicObject> dynamicObjectCollection = ModelStrategy.getStrategy(DisModelTypeEnum.CM).getUseModels();
        ComboEdit comboEdit = (ComboEdit) this.getControl(MODELSELECT);
        DataSetDisplayUtil.buildDataSrcIdComboEdit(comboEdit, dynamicObjectCollection);

        if (dynamicObjectCollection.stream().anyMatch(t -> modelId.equals(t.getLong("id")))) {
            this.getModel().setValue(MODELSELECT, modelId);
            // 获取模版
            ComboEdit templateComboEdit = (ComboEdit) this.getControl(TEMPLATE);
            buildTemplateCombo(templateComboEdit, modelId);

        }
    }


    // 将bcm内置信息传入combo
    protected void buildTemplateCombo(ComboEdit ce, Long modelId) {
        // Each combo item uses the template name as its label and the template id, as a string, as
        // its value; the propertyChanged handler converts that value back with LongUtil.toLong.
        Map<Long, String> temp =
                BCMMsServiceHelper.getTemplate(modelId);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        // A null or empty result still replaces the items, so templates from a previously selected
        // model do not remain.
        if (Objects.isNull(temp) || temp.isEmpty()) {
            ce.setComboItems(items);
            return;
        }
        for (Map.Entry<Long, String> entry : temp.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey().toString()));
        }
        ce.setComboItems(items);
    }

    /**
     * Rebuilds a saved dataset's state: model and template combos, page dimensions taken from the
     * stored expression, the column options from the stored data, and the saved column selection.
     */
    private void afterCreateNewDataEdit() {
        Long datasetId = (Long) getView().getFormShowParameter().getCustomParam("dataset_id");
        DatasetDto singleDataSetDto = DatasetUtil.getSingleDataSetDto(datasetId);
        buildModelComboEdit(singleDataSetDto.getDataSrcId());
        ComboEdit template = (ComboEdit) this.getControl(TEMPLATE);
        buildTemplateCombo(template, singleDataSetDto.getDataSrcId());
        this.getModel().setValue(TEMPLATE, singleDataSetDto.getTemplateId());

        String data = singleDataSetDto.getData();
        // The stored expression is copied into tempExpression before it is parsed into lists of
        // members keyed by dimension short number.
        singleDataSetDto.setTempExpression(singleDataSetDto.getExpression());
        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(singleDataSetDto);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(singleDataSetDto.getDataSrcId(), DisModelTypeEnum.CM.getType());
        List<DimInfo> dimInfoList = Lists.newArrayListWithExpectedSize(dimAndMember.size());
        // Dimensions are kept in the model's own order, and only those whose short number appears
        // in the stored expression.
        for (DimensionInfo dimensionInfo : modelStrategyEx.getDim().getDimList()) {
            if (dimAndMember.containsKey(dimensionInfo.getShortNumber())) {
                DimInfo dimInfo = new DimInfo();
                try {
                    // Copies the same-named properties across by reflection; reflection failures
                    // are rethrown unchecked so that loading stops.
                    BeanUtils.copyProperties(dimInfo, dimensionInfo);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                dimInfo.setDimId(String.valueOf(dimensionInfo.getId()));

                dimInfo.setMemberModel(dimensionInfo.getEntityName());
                dimInfo.setRptDimType(RPTDimType.PAGE);
                dimInfoList.add(dimInfo);
            }
        }
        // Dimension numbers, not short numbers, are cached, matching what initCustom stores, so
        // that buildDatasetDto's size check works the same way on both paths.
        Set<String> existNumber = dimInfoList.stream().map(DimInfo::getNumber).collect(Collectors.toSet());

        this.getPageCache().put(PAGE_CACHE_DIMS, SerializationUtils.toJsonString(existNumber));

        initTreeNode(dimInfoList);


        DatasetDto datasetDto = new DatasetDto();
        datasetDto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType());
        // The empty map and empty string mean no previous cascader values; the members parsed from
        // the expression supply the initial selection.
        List<Map<String, Object>> dimList = DataSetDisplayUtil.setDataInit(
                getView(),
                Collections.emptyMap(),
                dimInfoList,
                singleDataSetDto.getDataSrcId(), "", DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(),
                dimAndMember, datasetDto);

        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        DataSetDisplayUtil.sendDataInitVue(dimList,
                AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, DataSrcTypeEnum.CM_TEMPLATE.getType(), (String) getFormCustomParam("dataset_type"), Collections.emptySet());

        // The stored data's columns become the MULVALUE options, labelled by name and keyed by
        // number.
        DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
        });
        List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
        Map<String, String> columnHeader = Maps.newHashMapWithExpectedSize(columns.size());
        for (DatasetPropertyVo column : columns) {
            columnHeader.put(column.getNumber(), column.getName());
        }
        ComboEditUtil.buildComboEdit(columnHeader, MULVALUE, this.getView());

        // Restoring the saved value only works after the combo options above are built.
        this.getModel().setValue(MULVALUE, singleDataSetDto.getValue());
    }

    private void afterCreateNewDataNew() {
        Long currentModelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodel_id");
        buildModelComboEdit(currentModelId);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        // An empty event name is logged and ignored.
        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        // Each branch compares the name with one cascader callback type and hands the raw JSON
        // arguments to its handler.
        if (AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_DATA_QUERY.toString().equals(eventName)) {
            queryResult(eventArgs);
        }
        if (eventName.equals(AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_EVENT_MEMBER.toString())) {
            getMemberData(eventArgs);
        }
        //保存返回数据
        if (AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_DATA_SAVEDATASET.toString().equals(eventName)) {
            saveResult(eventArgs);
        }
        if (AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_MULTI_MEMBER_F7.toString().equals(eventName)) {
            openMultiMemberF7(eventArgs);
        }

    }


    /**
     * Answers the cascader's member lookup for one dimension. It uses the dimension id, number,
     * search text and member entity from the event, together with the selected model. It replies
     * with the members, the available range options, a data type tag and the current time.
     */
    private void getMemberData(String eventArgs) {
        JSONObject dataObj = new JSONObject();
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // MODELSELECT holds a String, so the id is parsed here; with no model selected, the cast
        // value is null and parsing fails.
        Long modelId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
        Long dimId = jsonObject.getLong("id");
        String number = jsonObject.getString("number");
        String search = jsonObject.getString("search");
        String entityName = jsonObject.getString("memberModel");
        List<Map<String, Object>> memberList = DataSetDisplayUtil.getMemberData(this.getView(), DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(), modelId, dimId, "", number, entityName, search);

        dataObj.put("member", memberList);

        dataObj.put("range", DataSetDisplayUtil.getRangeData(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType()));
        dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_MEMBER.toString());
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Opens the model's multi-member picker, preselecting the members the cascader already holds,
     * under the F7_KEY action so that closedCallBack receives the picked rows.
     */
    private void openMultiMemberF7(String eventArgs) {
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        DimensionInfo dimensionInfo = JSONObject.parseObject(joEventArgs.getString("dimensionInfo"), DimensionInfo.class);
        JSONArray jaSelectedMembers = joEventArgs.getJSONArray("selectedMembers");

        Long modelSelectId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
        List<DimMemberInfo> dimMemberInfos = new ArrayList<>();
        jaSelectedMembers.forEach(a -> {
            if (!(a instanceof JSONObject)) {
                return;
            }
            JSONObject joa = (JSONObject) a;
            // The cascader sends the range as an enum number; it is swapped for the enum's numeric
            // value as a string so that getInteger can read it. An unknown range number makes
            // requireNonNull throw.
            joa.put("range", Objects.requireNonNull(RangeEnum.getRangeByNumber(joa.getString("range"))).getValue() + "");
            DimMemberInfo dimMemberInfo = new DimMemberInfo();
            // Preselected members are matched by name, number and range only; no id is carried
            // over.
            dimMemberInfo.setId(null);
            dimMemberInfo.setName(joa.getString("name"));
            dimMemberInfo.setNumber(joa.getString("number"));
            dimMemberInfo.setRange(joa.getInteger("range"));
            dimMemberInfos.add(dimMemberInfo);
        });
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, DisModelTypeEnum.CM.getType());

        modelStrategyEx.getDimensionF7().createMultiMemberF7(getView(), dimensionInfo, F7_KEY, getPluginName(),
                dimMemberInfos, "", true, true);

    }

    /**
     * 打开数据集保存界面
     *
     * @param eventArgs
     */
    private void saveResult(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String, String>>>() {
        });
        // Starts from the preview parameter so that it already carries dmmodelid; the form id and
        // show type are replaced below.
        FormShowParameter formShowParameter = setFormShowParameter();
        Long datasetId = (Long) getView().getFormShowParameter().getCustomParam("dataset_id");

        DatasetDto datasetDto = buildDatasetDto(sm, true);
        if (LongUtil.isvalidLong(datasetId)) {
            datasetDto.setId(datasetId);
            DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
            datasetDto.setNumber(dataSet.getString("number"));
        }
        datasetDto.setStyle(DatasetStyleEnum.QUERY.getType());
        // The raw cascader arguments travel with the DTO to the save form.
        datasetDto.setEventParams(eventArgs);


        String formId = "far_dataset_info";
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("data", SerializationUtils.toJsonString(datasetDto));
        formShowParameter.setCustomParam(ISCOPY, Objects.isNull(getFormCustomParam(ISCOPY)) ? false : getFormCustomParam(ISCOPY));
        formShowParameter.setCustomParam("dataset_id", "" + datasetId);
        Object cid = this.getView().getFormShowParameter().getCustomParam(CATEGORYID);
        Long categoryId = 0L;
        if (cid != null) {
            categoryId = LongUtil.toLong(cid);
        }
        formShowParameter.setCustomParam("curMap", this.getPageCache().get(PAGE_CACHE_CUR_MAP));
        formShowParameter.setCustomParam(CATEGORYID, categoryId);
        // The save form gets the host model id from the form parameter, not the consolidation
        // model chosen in the combo.
        formShowParameter.setCustomParam("dmmodel_id", datasetDto.getDiscmodelId() + "");
        this.getView().showForm(formShowParameter);
    }


    /**
     * Builds the preview form parameter: fidm_preview_multi_line, shown inside the dataset table
     * panel, with the selected model id passed as a string.
     */
    protected FormShowParameter setFormShowParameter() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(DATASETTABLEFLEXPANELAP);
        String formId = "fidm_preview_multi_line";
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        Long modelId = LongUtil.toLong(this.getModel().getValue(MODELSELECT));
        formShowParameter.setCustomParam("dmmodelid", "" + modelId);
        return formShowParameter;
    }


    /**
     * Builds the DTO in preview mode, which also refreshes the column options, then fetches and
     * serializes the result for the embedded preview.
     */
    private void queryResult(String eventArgs) {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String, String>>>() {
        });

        FormShowParameter formShowParameter = setFormShowParameter();

        // Validation errors from here propagate before anything is shown, because this call sits
        // outside the try block.
        DatasetDto datasetDto = buildDatasetDto(sm, false);

        try {
            Object result = DatasetUtil.getResult(datasetDto);

            formShowParameter.setCustomParam("type", DataSetTypeEnum.MULTIPLE_ROW.getType());
            formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
            formShowParameter.setCustomParam(RESULT, toByteSerialized(result));
        } catch (Exception exception) {
            this.getView().showTipNotification(exception.getMessage());
            LOGGER.error(exception);
        }
        this.getView().showForm(formShowParameter);


    }

    /**
     * Fills the DTO's columns in one of two modes. Preview mode gets the header from the template
     * service, caches it, rebuilds the MULVALUE options and prunes the current selection. Save
     * mode reuses the cached header or, when editing, the stored columns.
     */
    private void buildColumnHeader(DatasetDto datasetDto, DatasetDataVo datasetDataVo, boolean isSave, ModelStrategyEx modelStrategyEx) {
        Map<String, String> columnHeader;
        if (isSave) {
            String columnHeaderStr = this.getPageCache().get(PAGE_CACHE_COLUMN_HEADER);
            if (StringUtils.isBlank(columnHeaderStr)) {
                // With no cached header, an existing dataset keeps its stored columns and returns
                // early; a new dataset has to be previewed first.
                Long datasetId = (Long) getView().getFormShowParameter().getCustomParam("dataset_id");
                if (Objects.nonNull(datasetId)) {
                    DynamicObject dataset = DatasetDataReader.getSingleDS(datasetId);
                    DatasetDataVo oldVo = JSON.parseObject(dataset.getString("data"), new TypeReference<DatasetDataVo>() {
                    });
                    datasetDataVo.setColumns(oldVo.getColumns());
                    return;
                } else {
                    throw new KDBizException(ResManager.loadKDString("请先预览后再生成数据集。", "DataSetDisplayPlugin_49", "epm-far-formplugin", new Object[]{}));
                }

            } else {
                // Save mode with a cached header still requires at least one selected column.
                if (StringUtils.isBlank(datasetDto.getValue())) {
                    throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
                }

                columnHeader = JSON.parseObject(columnHeaderStr, Map.class);
            }
        } else {

            List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
            // Maps each short number to its dimension number; Collectors.toMap throws if two
            // dimensions share a short number.
            Map<String, String> collect = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));

            Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);
            String[] arrays = null;
            // Each expression segment is split into short number and member, and stored by
            // dimension number. For example, with "ENT.E1" where ENT belongs to dimension
            // "Entity", dimMap gets "Entity" → "E1"; $Cur members pass through unchanged.
            List<String> dim2MemList = Lists.newArrayList(datasetDto.getExpression().split(","));
            for (String s : dim2MemList) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                arrays = DatasetExpressionHelper.splitDimAndMemb(s);

                String member = arrays[1];

                dimMap.put(collect.get(arrays[0]), member);
            }
            BcmTemplateVo templateData = BCMMsServiceHelper.getTemplateData(datasetDto.getTemplateId(), dimMap);
            columnHeader = templateData.getColumnHeader();
            // Cached so that a later save can build its columns without calling the template
            // service again.
            this.getPageCache().put(PAGE_CACHE_COLUMN_HEADER, JSON.toJSONString(columnHeader));

            // Option labels fall back to the key when the header name is blank.
            Map<String, String> valueMap = Maps.newHashMapWithExpectedSize(columnHeader.size());
            for (Map.Entry<String, String> entry : columnHeader.entrySet()) {
                if (StringUtils.isBlank(entry.getValue())) {
                    valueMap.put(entry.getKey(), entry.getKey());
                } else {
                    valueMap.put(entry.getKey(), entry.getValue());
                }
            }

            ComboEditUtil.buildComboEdit(valueMap, MULVALUE, this.getView());

            if (StringUtils.isNotBlank(datasetDto.getValue())) {
                // Keeps only the selected keys still present in the new header. For example, value
                // "a,b,c" with header keys {a, c} becomes "a,c" in both the combo and the DTO.
                StringBuilder sb = new StringBuilder();
                for (String s : datasetDto.getValue().split(",")) {
                    if (StringUtils.isNotBlank(s)) {
                        if (columnHeader.containsKey(s)) {
                            sb.append(s).append(",");
                        }
                    }
                }
                String value = null;
                // When none of the keys survive, sb stays empty and the value is cleared.
                if (sb.length() > 0) {
                    value = sb.substring(0, sb.length() - 1);
                }

                this.getModel().setValue(MULVALUE, value);
                datasetDto.setValue(value);
            }
        }


        // Each header entry becomes a column whose id and number are the key; the name falls back
        // to the key when blank.
        List<DatasetPropertyVo> columns = Lists.newArrayListWithExpectedSize(columnHeader.size());
        for (Map.Entry<String, String> entry : columnHeader.entrySet()) {
            DatasetPropertyVo vo = new DatasetPropertyVo();
            vo.setId(entry.getKey());
            vo.setNumber(entry.getKey());
            vo.setName(StringUtils.isBlank(entry.getValue()) ? entry.getKey() : entry.getValue());
            columns.add(vo);
        }
        datasetDataVo.setColumns(columns);

    }

    /**
     * Assembles the dataset DTO from the form and the cascader selection. A template must be
     * chosen. A preview also needs exactly one entry per cached dimension, while a save may leave
     * some dimensions out so that they default to $Cur. buildExpression must run before
     * buildColumnHeader, which parses the DTO's expression.
     */
    private DatasetDto buildDatasetDto(List<Map<String, String>> sm, boolean isSave) {


        checkExist(TEMPLATE);

        String dimsStr = this.getPageCache().get(PAGE_CACHE_DIMS);
        Set<String> dimsSet = SerializationUtils.fromJsonString(dimsStr, Set.class);

        if (!isSave) {
            if (CollectionUtils.isEmpty(sm) || dimsSet.size() != sm.size()) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
            }
        }


        // discmodelId is the host model from the form parameter; dataSrcId below is the
        // consolidation model from the combo.
        Long currentModelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodel_id");


        IDataModel model = this.getModel();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(LongUtil.toLong(model.getValue(MODELSELECT)), DisModelTypeEnum.CM.getType());

        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(currentModelId);
        dto.setType(DataSetTypeEnum.MULTIPLE_ROW.getType());
        dto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType());
        dto.setDataSrcId(LongUtil.toLong(model.getValue(MODELSELECT)));
        dto.setTemplateId(LongUtil.toLong(model.getValue(TEMPLATE)));
        dto.setExpression(buildExpression(sm, dimsSet, modelStrategyEx));


        // A null MULVALUE leaves the DTO value unset, which buildColumnHeader rejects in save mode
        // when a cached header exists.
        if (Objects.nonNull(model.getValue(MULVALUE))) {
            dto.setValue(model.getValue(MULVALUE).toString());
        }


        DatasetDataVo datasetDataVo = new DatasetDataVo();
        DatasetTemplateVo templateVo = new DatasetTemplateVo();
        templateVo.setTemplateId(LongUtil.toLong(model.getValue(TEMPLATE)));
        datasetDataVo.setTemplate(templateVo);
        buildColumnHeader(dto, datasetDataVo, isSave, modelStrategyEx);
        dto.setData(JSON.toJSONString(datasetDataVo));


        return dto;
    }

    /**
     * Turns the cascader selection into "shortNumber.member" segments joined by commas. A repeated
     * short number, the $all member (in any letter case) or a non-empty range is rejected, because
     * each dimension takes one plain member. Example: selections ENT/E1 and YR/FY give
     * "ENT.E1,YR.FY".
     */
    private String buildExpression(List<Map<String, String>> sm, Set<String> dimsSet, ModelStrategyEx modelStrategyEx) {
        StringBuilder sb = new StringBuilder();
        //不能多选
        Set<String> shorNumberSet = Sets.newHashSetWithExpectedSize(sm.size());
        for (Map<String, String> map : sm) {
            String shortNumber = map.get("shortNumber");
            if (!shorNumberSet.add(shortNumber)) {
                throw new KDBizException(ResManager.loadKDString("整表取数维度成员只支持单选。", "DatasetTemplatePlugin_01", "epm-far-formplugin", new Object[]{}));
            }

            if (map.get("number").equalsIgnoreCase("$all")) {
                throw new KDBizException(ResManager.loadKDString("整表取数维度成员只支持单选。", "DatasetTemplatePlugin_01", "epm-far-formplugin", new Object[]{}));
            }

            if (kd.bos.util.StringUtils.isNotEmpty(map.get("range"))) {
                throw new KDBizException(ResManager.loadKDString("整表取数维度成员只支持单选。", "DatasetTemplatePlugin_01", "epm-far-formplugin", new Object[]{}));
            }

            sb.append(shortNumber).append(".").append(map.get("number")).append(",");
        }

        Map<String, Pair<Boolean, String>> curMap = Maps.newHashMapWithExpectedSize(16);
        // Cached dimensions left out of the selection get the member $Cur and are recorded in
        // curMap with their display name. The cache holds dimension numbers, so they are looked up
        // by number to get the short number.
        if (dimsSet.size() != sm.size()) {
            Map<String, DimensionInfo> numberMap = modelStrategyEx.getDim().getDimList().stream().collect(Collectors.toMap(DimensionInfo::getNumber, Function.identity()));
            for (String s : dimsSet) {
                DimensionInfo info = numberMap.get(s);
                String shortNumber = info.getShortNumber();
                if (shorNumberSet.contains(shortNumber)) {
                    continue;
                }
                curMap.put(shortNumber, new Pair<>(Boolean.TRUE, info.getName()));
                sb.append(shortNumber).append(".").append("$Cur").append(",");
            }
        }

        // Written on every call, even when empty, so the save form never sees a $Cur map from an
        // earlier selection.
        this.getPageCache().put(PAGE_CACHE_CUR_MAP, SerializationUtils.toJsonString(curMap));
        // Removes the trailing comma left by the last appended segment.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // the consolidation multi-member picker's rows go to the cascader control, as in DataSetDisplayPlugin
        if (evt.getActionId().startsWith(F7_KEY) && Objects.nonNull(evt.getReturnData())) {
            // Each picked row's name, number and id columns are copied, and its numeric range is
            // turned back into the range number, reversing the conversion made when the picker was
            // opened. A cancelled picker returns null and is ignored.
            List<Map<String, String>> mapList = new ArrayList<>(10);
            for (DynamicObject a : (DynamicObjectCollection) evt.getReturnData()) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
                map.put("name", a.getString("mname1"));
                map.put("number", a.getString("mnum1"));
                map.put("id", a.getString("mid1"));
                map.put("range", Objects.requireNonNull(RangeEnum.getRangeByVal(a.getInt("filltypevalue1"))).getNumber());
                mapList.add(map);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("members", mapList);
            dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_MEMBER_F7.toString());
            dataObj.put("t", TimeServiceHelper.now());
            DataSetDisplayUtil.sendToVue(dataObj, this.getView().getControl(CTL_CUSTOMCONTROLAP));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        // Both buttons check their required fields first, then ask the cascader to send its
        // selection back; the reply comes through customEvent to queryResult or saveResult.
        if (QUERYBUTTON.equals(opKey)) {
            checkExist(TEMPLATE);
            CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);

            DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_QUERY.toString(), custom);
        } else if (SAVEDATASET.equals(opKey)) {
            checkExist(TEMPLATE, MULVALUE);
            CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
            DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_SAVEDATASET.toString(), custom);
        }
    }

    /**
     * Throws the required-fields error at the first key whose model value is null.
     */
    private void checkExist(String... params) {
        IDataModel model = this.getModel();
        for (String param : params) {
            if (Objects.isNull(model.getValue(param))) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[]{}));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        // A model change empties the template and column combos, loads the new model's templates
        // and clears the cascader. A template change empties the columns, then either
        // reinitialises the cascader or clears it.
        switch (propertyName) {
            case MODELSELECT:
                clearCombo(TEMPLATE, MULVALUE);
                if (Objects.nonNull(value)) {
                    buildTemplateCombo((ComboEdit) this.getControl(TEMPLATE), LongUtil.toLong(value));
                }
                DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                break;
            case TEMPLATE:
                clearCombo(MULVALUE);
                if (Objects.nonNull(value)) {
                    initCustom(LongUtil.toLong(value));
                } else {
                    DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the page dimensions for a template. The defaults come first, then each page
     * dimension named by the template area, skipping repeats. The numbers are cached, the tree is
     * rebuilt, and the cascader gets its initial members. If the template has no area, it returns
     * early and the cascader keeps what it had.
     */
    private void initCustom(Long templateId) {
        Map<String, Object> temp =
                BCMMsServiceHelper.getAreaByTemplateId(templateId);
        if (Objects.isNull(temp) || temp.isEmpty()) {
            return;
        }
        Long modelId = LongUtil.toLong(this.getModel().getValue(MODELSELECT));
        //数据初始化
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());

        Map<String, DimensionInfo> dimensionInfoMap = modelStrategyEx.getDim().getDimList().stream().collect(Collectors.toMap(DimensionInfo::getNumber, Function.identity()));

        Map<String, List<Map<String, Object>>> pageDim = (Map<String, List<Map<String, Object>>>) temp.get(PAGE_DIM);
        List<DimInfo> dimInfo = Lists.newArrayListWithExpectedSize(16);
        Set<String> existNumber = Sets.newHashSetWithExpectedSize(16);

        for (String number : defaultShortNumber) {

            buildDimInfo(dimensionInfoMap, dimInfo, existNumber, number);
        }

        if (Objects.nonNull(pageDim)) {
            for (String number : pageDim.keySet()) {
                buildDimInfo(dimensionInfoMap, dimInfo, existNumber, number);
            }
        }


        this.getPageCache().put(PAGE_CACHE_DIMS, SerializationUtils.toJsonString(existNumber));

        initTreeNode(dimInfo);

        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfo, ModelSourceEnum.CM.getType());
        DatasetDto datasetDto = new DatasetDto();
        datasetDto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType());
        List<Map<String, Object>> dimList = DataSetDisplayUtil.setDataInit(
                this.getView(),
                Collections.emptyMap(),
                dimInfo,
                modelId, "", DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(),
                dimAndMember, datasetDto);

        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);

        DataSetDisplayUtil.sendDataInitVue(dimList, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, DataSrcTypeEnum.CM_TEMPLATE.getType(), (String) getFormCustomParam("dataset_type"), Collections.emptySet());
    }

    /**
     * Unchecks the current selection and builds a "root" node holding one node per dimension. The
     * tree is set to single selection, and the serialized root is cached under ROOTNODECACHE.
     */
    protected void initTreeNode(List<DimInfo> dimInfoList) {
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        List<String> selectedNodeId = ((TreeView) this.getView().getControl(TREEVIEWAP)).getTreeState().getSelectedNodeId();
        tree.uncheckNodes(selectedNodeId);
        TreeNode root = new TreeNode();
        root.setId("root");
        tree.addNode(root);


        for (DimInfo dimInfo : dimInfoList) {
            DataSetDisplayUtil.createDimensionNode(dimInfo, new DynamicObjectCollection(), root, false, true);
        }


        tree.addNode(root);
        tree.updateNode(root);
        tree.expand("root");
        tree.setMulti(false);
        this.getPageCache().put(ROOTNODECACHE, SerializationUtils.toJsonString(root));

    }

    /**
     * Adds a page-dimension entry for the given dimension number unless that number was already
     * added, so that defaults and template page dimensions appear once each.
     */
    private static void buildDimInfo(Map<String, DimensionInfo> dimensionInfoMap, List<DimInfo> selectDimInfoList, Set<String> existNumber, String number) {
        if (existNumber.contains(number)) {
            return;
        }
        existNumber.add(number);
        DimensionInfo dimensionInfo = dimensionInfoMap.get(number);
        DimInfo dimInfo = new DimInfo();
        dimInfo.setId(dimensionInfo.getId());
        dimInfo.setDimId(String.valueOf(dimensionInfo.getId()));
        dimInfo.setName(dimensionInfo.getName());
        dimInfo.setNumber(dimensionInfo.getNumber());
        dimInfo.setShortNumber(dimensionInfo.getShortNumber());
        dimInfo.setMemberModel(dimensionInfo.getEntityName());
        dimInfo.setRptDimType(RPTDimType.PAGE);
        selectDimInfoList.add(dimInfo);
    }

    /**
     * For each key, clears the field's value and then removes its options.
     */
    private void clearCombo(String... comboKeys) {
        for (String comboKey : comboKeys) {
            this.getModel().setValue(comboKey, null);
            ComboEdit comboEdit = (ComboEdit) this.getControl(comboKey);
            comboEdit.setComboItems(Collections.emptyList());
        }
    }

}
