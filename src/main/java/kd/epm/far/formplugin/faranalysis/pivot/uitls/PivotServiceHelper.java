/*
 * Static helpers behind the pivot-analysis pages: they turn dataset definitions into column
 * descriptors, build the dimension filter panel with single- or multi-select member pickers, open
 * the preview, picker and scheme forms, and work out which dimension members to preselect. Default
 * members come from a stored pivot scheme, either its dims JSON or the DatasetDto in its
 * dataparams. They are checked against the model's member source, and the model's $cur/$curs
 * defaults are used when no saved member still resolves. getF7Dims parses a dataset expression
 * into the dimensions that take $cur or $curs parameters, and that map drives default building,
 * fill checks and the panel. The view's page cache is shared state: getDimMap fills it with the
 * dimension number to id map, and buildDimPanel stores the dimension map and the set of panel
 * dimensions.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.dataset.PreviewDataSet;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EBDataReader;
import kd.epm.far.business.emr.EMRDataReader;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModelStrategyEx;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotStyleCondi;

import org.apache.commons.lang.RandomStringUtils;

/**
 * @Description 透视工具类
 */
public class PivotServiceHelper {

    /**
     * Page-cache key for the Base64-serialized map of uppercased short number to dimension info;
     * buildDimPanel writes it and getDimMap reads it back before querying.
     */
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";
    /**
     * Page-cache key for the map of lowercased dimension number to dimension id, written only when
     * getDimMap has to query.
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * Page-cache key for the byte-serialized map of lowercased dimension number to short number,
     * covering the dimensions placed on the panel.
     */
    private static final String DISF7SET = "DisF7Set";

    /**
     * 获得数据集 透视数据
     *
     * @return
     */
    public static List<Map> getPivotData(Long datasetId, Map<String, String> dimDefaultMembers) {
        // PreviewDataSet runs the dataset with the given default members; its raw result is cast
        // to a list of row maps without any check.
        return (List<Map>) new PreviewDataSet(datasetId, dimDefaultMembers).getResult();
    }

    public static List<ColsField> getColsFields(DatasetDto datasetDto) {
        // Columns are read from the dataset expression and then reordered so dimension columns
        // come before measure columns.
        List<Map<String, Object>> columnList = DatasetUtil.getColumnsByExpression(datasetDto, false);
        return buildColsFields(columnList);
    }

    /**
     * Splits columns by their type entry: DM, LEM and REM count as value fields and everything
     * else as dimension fields, keeping input order within each group. Number and name go through
     * String.valueOf, so a missing entry becomes the text null.
     */
    private static List<ColsField> buildColsFields(List<Map<String, Object>> columnList) {
        List<ColsField> colsFields = new ArrayList<>();
        List<ColsField> valCols = new ArrayList<>();
        columnList.forEach(m -> {
            boolean isValue = false;
            if (FidmDataTypeEnum.DM.getType().equals(m.get("type")) || FidmDataTypeEnum.LEM.getType().equals(m.get("type"))
                    || FidmDataTypeEnum.REM.getType().equals(m.get("type"))) {
                isValue = true;
            }
            ColsField colsField = new ColsField(String.valueOf(m.get("number")), String.valueOf(m.get("name")), isValue);
            if (isValue) {
                valCols.add(colsField);
            } else {
                colsFields.add(colsField);
            }
        });
        // 度量字段放于表的最后一行
        colsFields.addAll(valCols);
        return colsFields;
    }

    /**
     * Derives columns from a fetched result by looking only at the first row: each key serves as
     * both number and name, and a column is a value field only when that row holds a BigDecimal in
     * it, so a null there makes a numeric column look like a dimension. Empty data gives an empty
     * list; the argument has to be a List or the cast throws.
     */
    public static List<ColsField> getColsFields(Object data) {
        List<Map<String, Object>> da = (List<Map<String, Object>>)data;
        List<ColsField> list = new ArrayList<>(12);
        if(da.isEmpty()){
            return list;
        }
        Map<String, Object> map = da.get(0);
        for (Map.Entry<String, Object> entry: map.entrySet()) {
            list.add(new ColsField(entry.getKey(),entry.getKey(),entry.getValue() instanceof BigDecimal));
        }
        return list;
    }

    /**
     * 是否有变量
     *
     * @param modelId
     * @param dataSetId
     * @return
     */
    public static boolean hasVariable(Long modelId, Long dataSetId) {
        // getVarAndDimVars returns plain variables and dimension variables (short numbers)
        // separately; a non-empty list of either kind counts, and both keys must be present in the
        // result.
        Map<String, Object> result = DatasetServiceHelper.getVarAndDimVars(modelId, dataSetId, 0L, true);
        List<Map<String, Object>> variableList = (List<Map<String, Object>>) result.get("variableList");
        List<Object> shortNumberList = (List<Object>) result.get("shortNumberList");
        return !shortNumberList.isEmpty() || !variableList.isEmpty();
    }

    /**
     * 是否有维度变量
     *
     * @param modelId
     * @param dataSetId
     * @return
     */
    public static boolean hasDimsVariable(Long modelId, Long dataSetId) {
        // Same lookup as hasVariable, but only the short-number list is checked, so plain
        // variables alone give false.
        Map<String, Object> res = DatasetServiceHelper.getVarAndDimVars(modelId, dataSetId, 0L, true);
        List<Object> shortNumberList = (List<Object>) res.get("shortNumberList");
        return !shortNumberList.isEmpty();
    }

    /**
     * 构建维度面板
     *
     * @param dimPanel
     */
    public static void buildDimPanel(Area dimPanel, List<String> shortNumberList, Map<String, Boolean> f7DimsType, IFormView view, DatasetDto dto) {
        // With no dimension parameters nothing is added to the panel and no cache entry is
        // touched.
        if (shortNumberList == null || shortNumberList.isEmpty()) {
            return;

        }
        //如果当前页面allDimMap、dimf7map这两个pageCache的值不存在，就从数据库中查询并缓存
        Map<String, Map<String, String>> allDimMap = getDimMap(view, dto);
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3",
                    "epm-far-formplugin", new Object[0]));
        }
        // 缓存
        view.getPageCache().put(ALL_DIM_MAP_CACHE, SerializationUtils.serializeToBase64(allDimMap));
        // Collects, for each panel dimension found in the map, its lowercased number keyed to its
        // short number; this is the map stored under DisF7Set.
        Map<String, String> elements = new HashMap<>(12);
        // addBaseEditElement throws a KDBizException for a short number missing from allDimMap,
        // which ends the loop before the DisF7Set entry is written.
        for (String shortNumber : shortNumberList) {
            // 添加BaseEditElement类型element
            addBaseEditElement(dimPanel, shortNumber, f7DimsType, allDimMap);
            Map<String, String> dimMap = allDimMap.get(shortNumber);
            if (Objects.nonNull(dimMap)) {
                elements.put(dimMap.get("number").toLowerCase(Locale.ENGLISH), shortNumber);
            }
        }
        if (shortNumberList.isEmpty()) {
            view.getPageCache().remove(DISF7SET);
        } else {
            view.getPageCache().put(DISF7SET, ObjectSerialUtil.toByteSerialized(elements));
        }
    }

    /**
     * Builds one picker per dimension: single-select by default, replaced by a multi-select picker
     * when f7DimsType marks the dimension true ($curs). Both use the lowercased dimension number
     * as key and the membermodel entity as source. f7DimsType must contain every short number
     * passed in, because its Boolean is unboxed directly.
     */
    private static void addBaseEditElement(Area dimPanel, String shortNumber, Map<String, Boolean> f7DimsType, Map<String, Map<String, String>> allDimMap) {
        Map<String, String> dimMap = allDimMap.get(shortNumber);
        if (dimMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "DataSetPreviewPlugin_2",
                    "epm-far-formplugin", new Object[0]), shortNumber));
        }
        Element baseEditElement = createSingleBaseEditElement(dimMap.get("name"),
                dimMap.get("number").toLowerCase(Locale.ENGLISH), dimMap.get("membermodel"));
        if (f7DimsType.get(shortNumber)) {
            baseEditElement = createMultiBaseEditElement(dimMap.get("name"),
                    dimMap.get("number").toLowerCase(Locale.ENGLISH), dimMap.get("membermodel"));
        }
        dimPanel.addElement(baseEditElement);
    }

    /**
     * 创建多选对象
     *
     * @param name
     * @param sign
     * @param entity
     * @return
     */
    public static Element createMultiBaseEditElement(String name, String sign, String entity) {
        // Multi-select picker with fuzzy search off and a custom button icon, sharing the pivot F7
        // style and the 12.5% width of the single-select picker.
        MultiBaseEditElement baseEdit = new MultiBaseEditElement(name, sign, entity);
        baseEdit.setFuzzySearch(false);
        baseEdit.setBtnFontClass("kdfont kdfont-zidingyi");
        ElementHelper.buildPivotF7Style(baseEdit);
        baseEdit.setWidth(new LocaleString("12.5%"));
        return baseEdit;
    }

    /**
     * 创建单选
     */
    private static Element createSingleBaseEditElement(String name, String sign, String entity) {
        // Same style and width as the multi-select picker, without the fuzzy-search and icon
        // settings.
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
        ElementHelper.buildPivotF7Style(baseEdit);
        baseEdit.setWidth(new LocaleString("12.5%"));
        return baseEdit;
    }

    /**
     * Returns the cached dimension map when present. Otherwise it queries the model's dimension
     * entity filtered by the dataset's data source id, ordered by dseq and keyed by uppercased
     * short number. This query path caches dimF7Map but not allDimMap itself, which buildDimPanel
     * stores, so the dimf7map entry exists only after a call that had to query.
     */
    public static Map<String, Map<String, String>> getDimMap(IFormView view, DatasetDto dto) {
        String s = view.getPageCache().get(ALL_DIM_MAP_CACHE);
        if (s != null) {
            return (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(s);
        }
        // The dimension entity name comes from the model strategy picked for this dataset.
        ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dto);
        String dimEntity = modelStrategyEx.getDim().getDimEntity();
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity,
                "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", dto.getDataSrcId()).toArray(),
                "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            // Short numbers are uppercased so that lookups with the uppercased keys from getF7Dims
            // match; dimension numbers stay as stored here but are lowercased in dimF7Map.
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number");
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            // The stored membermodel is mapped through DmDimMemberEntityEnum to the entity number
            // that the member pickers then use.
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            // The id was read as a string for dimMap and is parsed back to a Long for this map.
            dimF7Map.put(dimNumber.toLowerCase(Locale.ENGLISH), Long.parseLong(dimensionId));
        }
        view.getPageCache().put(DIMF7MAP, SerializationUtils.serializeToBase64(dimF7Map));
        return allDimMap;
    }


    /**
     * 弹出表格界面
     *
     * @param result
     */
    public static void showTableView(Object result, IFormView view, String modelId, String dataset) {
        // Opens the multi-line preview form as a 960x540 modal child of the view. The result is
        // byte-serialized into a custom parameter. When the result is null or an Exception, the
        // method returns after some parameters are set but before showForm, so no form opens.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String formId = "fidm_preview_multi_line";
        fsp.setFormId(formId);
        fsp.setParentPageId(view.getPageId());
        fsp.setCaption(ResManager.loadKDString("数据集预览", "PivotServiceHelper_1", "epm-far-formplugin", new Object[0]));
        fsp.setCustomParam("dmmodelid", modelId);
        if (result instanceof Exception || Objects.isNull(result)) {
            return;
        }
        fsp.setCustomParam("result", ObjectSerialUtil.toByteSerialized(result));
        // Both null and "0" mean no saved dataset and are passed as a null datasetId; any other
        // text must parse as a Long.
        fsp.setCustomParam("datasetId", Objects.isNull(dataset) || StringUtils.equals("0", dataset) ? null : Long.parseLong(dataset));
        fsp.setCustomParam("type", DataSetTypeEnum.MULTIPLE_ROW.getType());
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("540px");
        inlineStyleCss.setWidth("960px");
        fsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        view.showForm(fsp);
    }

    /**
     * 展示f7面板
     *
     * @param view
     * @param params
     */
    public static void showF7Panel(IFormView view, Map<String, Object> params) {
        // Embeds the far_pivot_f7 form in the dimpanel container of the current view and hands
        // params over as custom parameters. Its generated page id is recorded with its form id in
        // the view's page cache.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("dimpanel");
        String formId = "far_pivot_f7";
        fsp.setFormId(formId);
        fsp.setPageId(getPageIdAndCache(view.getPageCache(), formId));
        fsp.setParentPageId(view.getPageId());
        fsp.setCustomParams(params);
        view.showForm(fsp);
    }

    /**
     * 生成页面id，并记录到页面缓存的pagePool中
     */
    private static String getPageIdAndCache(IPageCache pageCache, String formId) {
        // The page id is the form id plus 10 random alphanumeric characters. The pool is a JSON
        // map of page id to form id that gains one entry per call, since nothing here removes
        // entries.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }

    /**
     * Opens the far_pivot_scheme record with this id in edit status as a modal. It writes an
     * entity entry into the caller's params map, so the caller sees that change; the close
     * callback is set only when one is supplied.
     */
    public static void editScheme(Long id, IFormView view, Map<String, Object> params, CloseCallBack closeCallBack) {
        BaseShowParameter info = new BaseShowParameter();
        info.getOpenStyle().setShowType(ShowType.Modal);
        info.setFormId("far_pivot_scheme");
        params.put("entity", "far_pivot_scheme");
        info.setCustomParams(params);
        info.setPkId(id);
        info.setStatus(OperationStatus.EDIT);
        if(closeCallBack!=null) {
            info.setCloseCallBack(closeCallBack);
        }
        view.showForm(info);
    }

    public static void deleteScheme(Long pkId,IFormView view,boolean showTips){
        // Deletes the scheme by primary key; the success notice depends only on showTips and uses
        // the same resource text as the bulk variant.
        DeleteServiceHelper.delete("far_pivot_scheme", new QFilter("id", "=",pkId).toArray());
        if (showTips) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "PivotSchemeListPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }

    public static void deleteScheme(Set<Long> ids,IFormView view,boolean showTips){
        // Bulk form of the delete above, using an in filter over the id set.
        DeleteServiceHelper.delete("far_pivot_scheme", new QFilter("id", "in", ids).toArray());
        if (showTips) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "PivotSchemeListPlugin_9", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 填充默认维度，(前端收否切成功，影响取不取值的默认参数)
     * @param SchemeId
     * @return
     */
    public static Map<String, List<Map<String, String>>> getFarDefaultDimValue(Long modelId,Long datasetId, Long SchemeId, Map<String, Map<String, String>> allDimMap) {
        // A null or zero dataset id means the dataset definition has to come from the scheme's
        // stored dataparams; otherwise the saved dataset is loaded and combined with the scheme's
        // dims field.
        if(datasetId==null||datasetId==0L) {
            return  getPopDefaultMembers(modelId,SchemeId,allDimMap);
        }
        return getDefaultMembers(modelId,datasetId,SchemeId,allDimMap);
    }

    /**
     * 填充默认维度，保存参数维度(选择维度后，本页面选中维度的参数)
     * @param datasetId
     * @param SchemeId 包含模型的  id=shortNumber
     * @return
     */
    public static Map<String, List<Map<String, String>>> getDefaultMembers(Long modelId,Long datasetId, Long SchemeId, Map<String, Map<String, String>> allDimMap) {
        // Without a scheme nothing saved can be restored, and the method returns an empty map
        // without computing model defaults either.
        if (Objects.isNull(SchemeId) || SchemeId == 0) {
            return new HashMap<>();
        }

        // An unknown dataset id also gives an empty map.
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        if (dto == null) {
            return new HashMap<>();
        }
        Long farModelId = modelId;
        // 获取模型id
        if (dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0L) {
            // The dataset's discmodelId overrides the model id passed in when it is set and
            // non-zero.
            farModelId = dto.getDiscmodelId();
        }

        // Only dimensions whose member in the expression is a $cur or $curs parameter get default
        // values.
        Map<String, Boolean> f7Dims = getF7Dims(dto.getExpression());

        DynamicObject dy = BusinessDataServiceHelper.loadSingle(SchemeId, "far_pivot_scheme", "dims");
        // 只有参数在系统参数里面存在，且该维度f7可见,才显示默认值
        Map<String, List<Map<String, String>>> dbMs = new HashMap<>(12);
        if (Objects.nonNull(dy)) {
            // 获取保存的参数值  id number
            String dims = dy.getString("dims");
            if (StringUtils.isNotEmpty(dims)) {
                Map<String, Object> dimMap = JSONObject.parseObject(dims, Map.class);
                if (!dimMap.isEmpty()) {
                    // The saved dims JSON takes one of two shapes, and the first value decides
                    // which. Lists of member maps are used as they are, while a plain member
                    // number per dimension is wrapped by convertDimsParamsToCm, e.g.
                    // {"ENTITY":"E01"} becomes ENTITY with [{number:E01, range:10}]. A first value
                    // of any other kind leaves the saved members empty.
                    Object o = dimMap.values().stream().findFirst().get();
                    if (o instanceof List) {
                        Map<String, List<Map<String, String>>> newData = JSONObject.parseObject(dims, Map.class);
                        dbMs.putAll(newData);
                    } else if (o instanceof String) {
                        Map<String, String> newData = JSONObject.parseObject(dims, Map.class);
                        dbMs.putAll(convertDimsParamsToCm(newData));
                    }
                }
            }
        }
        return buildFarDefaultDimValue(farModelId, allDimMap, f7Dims, dbMs, dto);
    }

    /**
     * 获取操作面的成员设置
     * @param modelId
     * @param SchemeId
     * @return
     */
    public static Map<String, List<Map<String, String>>> getPopDefaultMembers(Long modelId, Long SchemeId, Map<String, Map<String, String>> allDimMap) {
        // 无方案只有模型
        if (Objects.isNull(SchemeId) || SchemeId == 0) {
            return new HashMap<>(12);
        }
       // Stays empty, and so produces no defaults, unless the scheme holds a DatasetDto inside
       // dataparams.
       Map<String, Boolean> f7Dims = new HashMap<>(12);
        // 是否有数据集
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(SchemeId, "far_pivot_scheme", "dataparams");
        Map<String, List<Map<String, String>>> dbMs = new HashMap<>(12);
        DatasetDto dto = null;
        Long farModelId = modelId;
        // 获取最新方案等数据
        if (dy != null) {
            // dataparams is DataFormula JSON carrying both the dataset definition and the
            // dimension parameters chosen on the page.
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
            if (dataparams != null && dataparams.getDatasetDto() != null) {
                dto = dataparams.getDatasetDto();
                // 获取模型id
                if (dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0L) {
                    farModelId = dto.getDiscmodelId();
                }
                // 根据表达式获取f7维度
                f7Dims = getF7Dims(dto.getExpression());
                // getDimParams may return null, which the check below turns into an empty map.
                dbMs = dataparams.getDimParams();
            }
        }
        if(dbMs==null){
            dbMs = new HashMap<>(12);
        }
        // A scheme without a dataset definition has no parameter dimensions, so an empty result is
        // returned.
        if(dto==null){
            return new HashMap<>();
        }

        return buildFarDefaultDimValue(farModelId, allDimMap, f7Dims, dbMs, dto);
    }

    /**
     * For each parameter dimension in dimVarMaps, keeps the saved members whose number still
     * resolves in the model's member source and refreshes their ids from it. If nothing was saved,
     * or none of the saved members resolves, the model defaults from getCurModelMembers are used,
     * again filtered to members that resolve. As a result each parameter dimension gets an entry,
     * possibly an empty list.
     */
    private static Map<String, List<Map<String, String>>> buildFarDefaultDimValue(Long modelId, Map<String, Map<String, String>> allDimMap, Map<String, Boolean> dimVarMaps, Map<String, List<Map<String, String>>> dbMs, DatasetDto dto) {
        Map<String, List<Map<String, String>>> members = new HashMap<>(12);
        Long farModelId = modelId;
        // The dto's discmodelId again takes precedence, so the defaults are read from the model
        // the dataset refers to.
        if(dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0L) {
            farModelId = dto.getDiscmodelId();
        }
        List<String> dimOrVar = dimVarMaps.keySet().stream().collect(Collectors.toList());
        String ebDataset = "";
        if (dto != null && dto.getEbDataset() != null) {
            ebDataset = dto.getEbDataset();
        }
        //获取当前模型的默认成员
        Map<String, List<Map<String, String>>> defaultMs = getCurModelMembers(farModelId, ebDataset, dimVarMaps);
        DimMemberAdapter dimMemberSrcHelper = PivotModelStrategyEx.getPivotModelStrategyEx(dto).getDimMember();
        dimOrVar.stream().forEach(v -> {
            List<Map<String, String>> m = dbMs.get(v);
            // The member lookup needs the dimension number rather than the short number, so the
            // uppercased short number is mapped through allDimMap first.
            Map<String, String> dim = allDimMap.get(v);
            String dimNum = dim != null ? dim.get("number") : null;
            if (!Objects.isNull(m) && !m.isEmpty()) {
                List<Map<String, String>> dbM = new ArrayList<>(m.size());
                for (Map<String, String> em : m) {
                    if (dimMemberSrcHelper != null) {
                        DimMemberInfo mSrcVo = dimMemberSrcHelper.findMemberByNumber(dimNum, em.get("number"), false);
                        if (Objects.nonNull(mSrcVo)) {
                            // The saved id is overwritten in place with the source's current id,
                            // so a member is matched by number and the maps inside dbMs are
                            // changed as well.
                            em.put("id", String.valueOf(mSrcVo.getId()));
                            dbM.add(em);
                        }
                    }
                }
                members.put(v, dbM);
                //代表起始成员已经被删除了
                if (dbM.isEmpty()) {
                    buildUserDefaultDims(members, defaultMs.get(v), dimNum, v, dimMemberSrcHelper);
                }
            } else {
                buildUserDefaultDims(members, defaultMs.get(v), dimNum, v, dimMemberSrcHelper);
            }
        });
        return members;
    }

    /**
     * Keeps only those default members whose number resolves in the member source and stores them
     * under the short number, replacing any list put there earlier. With no defaults the dimension
     * gets an empty list. Unlike the saved-member path, ids stay as getCurModelMembers built them.
     */
    private static void buildUserDefaultDims(Map<String, List<Map<String, String>>> members, List<Map<String, String>> defaultNumbers, String dimNum, String shortNumber, DimMemberAdapter dimMemberSrcHelper) {
        List<Map<String, String>> newData = new ArrayList<>(4);
        if (defaultNumbers != null && !defaultNumbers.isEmpty()) {
            for (Map<String, String> dM : defaultNumbers) {
                String number = dM.get("number");
                DimMemberInfo mSrcVo = dimMemberSrcHelper.findMemberByNumber(dimNum, number, false);
                if (Objects.nonNull(mSrcVo)) {
                    newData.add(dM);
                }
            }
        }
        members.put(shortNumber, newData);
    }
    /**
     * EB的默认参数大部分都是族成员，取族成员能取到EBExtModel数据集参数取不到,应该实现取$cur的.所以统一取$cur对应的值。
     * 逻辑取的是模型上面的起始成员
     * 由于BCM不直接是EB接口那边取动态成员和层级成员值报错，
     * BCM取默认成员$cur的值
     * BCM为Cm模型的$curs的
     *
     * @param modelId
     * @param ebDataSet
     * @param dimVarMaps
     * @return
     */
    public static Map<String, List<Map<String, String>>> getCurModelMembers(Long modelId, String ebDataSet, Map<String, Boolean> dimVarMaps) {
        // The model is loaded and its short-number map built before the empty check. Each
        // requested dimension is resolved through getRealDimShortNumber with a trimmed, uppercased
        // key, and DimDefaultValueHelper is asked for that model's defaults. A true flag ($curs)
        // expands to all default members, and a false flag ($cur) to the single default value. A
        // dimension not found in the model still gets an entry with an empty list.
        Map<String, List<Map<String, String>>> members = new HashMap<>(12);
        DynamicObject model = DatasetDataReader.getModel(modelId);
        String modelType = model.getString("modeltype");
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modelType);
        Map<String, String> realDimMap = getRealDimShortNumber(modelId);
        if (dimVarMaps == null || dimVarMaps.isEmpty()) {
            return members;
        }
        for (Map.Entry<String, Boolean> entry : dimVarMaps.entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();
            String dim = realDimMap.get(key.trim().toUpperCase(Locale.ENGLISH));
            List<Map<String, String>> ms = new ArrayList<>(12);
            if (dim != null) {
                DimDefaultValueVo dfV = DimDefaultValueHelper.getDefaultValue(realDimMap.get(key.trim().toUpperCase(Locale.ENGLISH)), modelId,
                        enumByType, ebDataSet);
                //只对$curs 维度过滤
                if (value) {
                    for (DimMemberInfo memberInfo : dfV.getDefaultCurs()) {
                        // A null id becomes "0" and a range of 0 becomes "10", the range that
                        // buildFetchDataParams treats as the member itself; e.g. a member with id
                        // null and range 0 is stored as id 0, range 10.
                        ms.add(buildMs(memberInfo.getId() == null ? "0" : memberInfo.getId().toString(), memberInfo.getNumber(), memberInfo.getRange() == 0 ? "10" : String.valueOf(memberInfo.getRange())));
                    }
                } else {
                    String defaultValue = dfV.getDefaultValue();
                    // A $cur dimension is described by number only, so its id is "0" and its range
                    // 10.
                    ms.add(buildMs("0", defaultValue, "10"));
                }
            }
            members.put(key, ms);
        }
        return members;
    }

    /**
     * Member map in the id/number/range shape used by the default-building methods above.
     */
    private static Map<String, String> buildMs(String id, String number, String range) {
        Map<String, String> de = new HashMap<>(3);
        de.put("id", id);
        de.put("number", number);
        de.put("range", range);
        return de;
    }

    public static Map<String, String> getRealDimShortNumber(Long modelId) {
        // Maps each of the model's short numbers, trimmed and uppercased, to the stored short
        // number, so normalised keys can be turned back into real ones. Collectors.toMap throws
        // IllegalStateException when two short numbers become equal after normalising.
        return new ModelStrategyEx(modelId).getDim().getDimList().stream().collect(Collectors.toMap(dim -> dim.getShortNumber().trim().toUpperCase(Locale.ENGLISH), DimensionInfo::getShortNumber));
    }
    public static Map<String, String> getRealDimShortNumber(Long modelId,String dataSrcType) {
        // Same mapping, with the model strategy built for an explicit data source type.
        return new ModelStrategyEx(modelId,dataSrcType).getDim().getDimList().stream().collect(Collectors.toMap(dim -> dim.getShortNumber().trim().toUpperCase(Locale.ENGLISH), DimensionInfo::getShortNumber));
    }

    /**
     * 获取非固定参数维度或者变量
     *
     * @param expression
     * @return
     */
    public static Map<String, Boolean> getF7Dims(String expression) {
        // Parses a comma-separated expression of dimension.member items and returns each dimension
        // whose members include a $cur-style parameter, keyed by the uppercased dimension. The
        // value is true only for exactly $curs. Items without a dot are skipped. Example:
        // "Entity.{$curs;A1},Year.$cur" gives ENTITY true and YEAR false.
        Map<String, Boolean> keys = new HashMap<>(12);
        if (StringUtils.isEmpty(expression)) {
            return keys;
        }

        for (String dimAndNumber : expression.split(",")) {
            if (!dimAndNumber.contains(".")) {
                continue;
            }
            // The split is limited to the first dot, so a member such as $cur.self stays whole.
            String[] split = dimAndNumber.split("\\.", 2);
            if(split.length>=2) {
                //dimension formula(s
                String member = split[1];
                // Variables enclosed in dollar signs, such as $v1$, are first replaced by A so
                // their dollar signs are not read as a $cur parameter; "$v1$;$cur" becomes
                // "A;$cur".
                Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");
                Matcher m = VARIABLE_REGEX.matcher(member);
                while (m.find()) {
                    String replacedString = m.group();
                    member = member.replace(replacedString, "A");
                }
                // Removes one leading and one trailing brace and lowercases, so $CURS and $curs
                // are treated alike, then splits the member list on semicolons.
                String newStr = member.replaceAll("^\\{|\\}$", "").toLowerCase(Locale.ENGLISH);
                String[] ms = newStr.split(";");
                // Exactly one dollar sign is allowed. Together with the prefix and suffix checks
                // this accepts $cur, $curs or $cur.self and rejects $cur$.
                String regex = "^[^$]*\\$[^$]*$";
                for (String mb : ms) {
                    if (mb.startsWith("$cur") && mb.matches(regex) && !mb.endsWith("$")) {
                        // Only the first parameter member of a dimension counts; a later item for
                        // the same dimension overwrites the stored value.
                        keys.put(split[0].toUpperCase(Locale.ENGLISH), mb.equals("$curs"));
                        break;
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 管报当前数据集新建service
     *
     * @return
     */

    public static DatasetDto createCMDataSetDto(Map<String, Object> params, boolean isOnlyAnalysis) {
        // Builds a CM dataset definition from page parameters: filter text, row and column fields
        // from dproMap, amount fields from fmoney, and a dimension expression. With isOnlyAnalysis
        // false the expression is the fixed one from F7DimHelper; otherwise it is rebuilt from
        // dimMap. The data source id and discmodelId both take the modelId parameter, which has to
        // be a Long if present.
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        //过滤面板数据
        datasetDataVo.setParam(Objects.nonNull(params.get("filter")) && StringUtils.isNotEmpty(params.get("filter").toString()) ? params.get("filter").toString() : null);
        //行列字段数据
        if (Objects.nonNull(params.get("dproMap"))) {
            List<Map<String, String>> propertyList = (List<Map<String, String>>) params.get("dproMap");
            List<DatasetPropertyVo> propertyVoList = Lists.newArrayListWithCapacity(propertyList.size());
            for (Map<String, String> propertyInfo : propertyList) {
                DatasetPropertyVo propertyVo = new DatasetPropertyVo();
                // Fields from dproMap get type 3, and the fmoney fields below get type 1 with
                // source extend and an empty filter list.
                propertyVo.setType(3);
                // A number like dim:prop names a property of a dimension: the part before the
                // colon becomes the number, the part after becomes the property number, and the
                // display name is the part of name after its colon. Both strings therefore need a
                // colon, or indexing [1] throws.
                if (propertyInfo.get("number").contains(":")) {
                    // 属性字段处理
                    String[] numbers = propertyInfo.get("number").split(":");
                    propertyVo.setNumber(numbers[0]);
                    propertyVo.setPropertyNumber(numbers[1]);
                    String[] names = propertyInfo.get("name").split(":");
                    propertyVo.setName(names[1]);

                } else {
                    propertyVo.setNumber(propertyInfo.get("number"));
                    propertyVo.setName(propertyInfo.get("name"));
                }
                propertyVo.setSource(propertyInfo.get("source"));
                propertyVoList.add(propertyVo);
            }
            datasetDataVo.setColumns(propertyVoList);
        }
        //报表初始化/步骤中报表
        Object type = params.get("type");
        // In analysis mode with type 2, setColumns is called a second time with only the amount
        // fields, so the dproMap columns set above are replaced.
        if (isOnlyAnalysis && Objects.nonNull(params.get("fmoney")) && Objects.equals("2", type)) {
            List<String> fmoneyList = (List<String>) params.get("fmoney");
            List<DatasetPropertyVo> propertyVoList = Lists.newArrayListWithCapacity(fmoneyList.size());
            for (String fmoney : fmoneyList) {
                DatasetPropertyVo propertyVo = new DatasetPropertyVo();
                propertyVo.setType(1);
                propertyVo.setSource("extend");
                propertyVo.setNumber(fmoney);
                propertyVo.setFilters(Lists.newArrayListWithCapacity(0));
                propertyVoList.add(propertyVo);
            }
            datasetDataVo.setColumns(propertyVoList);
        }
        String dimMapExpression = F7DimHelper.getCMExExpression();
        // 1、报表只取$cur维度 2、其他取$cur或$curs
        if (isOnlyAnalysis) {
            Map<String, Set<String>> allCurs = new HashMap<>();
            Map<String, List<Map<String, String>>> dimMap = (Map<String, List<Map<String, String>>>) params.get("dimMap");
            // Type 1 puts every dimMap key into the curs set; other types split the keys by the CM
            // F7 configuration.
            if (Objects.equals("1", type)) {
                Set<String> curs = dimMap.keySet();
                allCurs.put("curs", curs);
            } else {
                // 步骤的表达式，从cm配置中获取
                Map<String, Boolean> defaultCmDims = F7DimHelper.getCMF7Config();

                Set<String> curs = Sets.newHashSetWithExpectedSize(dimMap.size());
                Set<String> cur = Sets.newHashSetWithExpectedSize(dimMap.size());

                for (Map.Entry<String, List<Map<String, String>>> entry : dimMap.entrySet()) {
                    // Dimensions missing from the CM F7 configuration are left out of both sets; a
                    // true entry puts the dimension in curs and a false entry in cur.
                    Object isCreateF7 = defaultCmDims.get(entry.getKey());
                    if (Objects.isNull(isCreateF7)){
                        continue;
                    }
                    if (Objects.equals(isCreateF7, Boolean.TRUE)) {
                        curs.add(entry.getKey());
                    } else {
                        cur.add(entry.getKey());
                    }
                }
                allCurs.put("curs", curs);
                allCurs.put("cur", cur);
            }
            dimMapExpression = DatasetUtil.buildExpression((Map<String, List<Map<String, String>>>) params.get("dimMap"), allCurs, false);
        }
        String jsonString = JSON.toJSONString(params.get("fmoney"));
        // fmoney is turned into a plain comma list by serializing it to JSON and stripping quotes,
        // brackets and backslashes, then trimming each part; ["a","b"] becomes a,b.
        String fmoney = Arrays.stream(jsonString.replaceAll("[\"\\[\\]\\\\]", "").split(","))
                .map(String::trim)
                .collect(Collectors.joining(","));
        DatasetDto datasetDto = new DatasetDto();
        datasetDto.setDiscmodelId((Long) params.get("modelId"));
        datasetDto.setDataSrcId((Long) params.get("modelId"));
        datasetDto.setExtendsModelId((Long) params.get("extendsModelId"));
        datasetDto.setExtendsModelNumber((String) params.get("extendsModelNumber"));
        if (Objects.nonNull(params.get("excludeDynaData"))) {
            // Boolean flags are stored as "1" or "0" and are left unset when the parameter is
            // missing.
            datasetDto.setExcludeDynaData(((Boolean) params.get("excludeDynaData")) ? "1" : "0");
        }
        if (Objects.nonNull(params.get("excludeNullData"))) {
            datasetDto.setExcludeNullData(((Boolean) params.get("excludeNullData")) ? "1" : "0");
        }
        datasetDto.setType("2");
        datasetDto.setDataSrcType(ModelSourceEnum.CM.getType());
        datasetDto.setExpression(dimMapExpression);
        datasetDto.setTempExpression(dimMapExpression);
        datasetDto.setValue(fmoney);
        datasetDto.setData(JSON.toJSONString(datasetDataVo));
        // hasSourceOrg is true only for type 2.
        datasetDto.setHasSourceOrg(Objects.equals("2", type));
        datasetDto.setCm(true);
        return datasetDto;
    }

    public static Map<String, List<Map<String, String>>> convertDimsParamsToCm(Map<String, String> dimMembers) {

        // Wraps each dimension's single member number in a one-element list with range 10, the
        // range buildFetchDataParams treats as the member itself; {"YEAR":"FY1"} becomes YEAR with
        // [{number:FY1, range:10}].
        Map<String, List<Map<String, String>>> paramsMap = new HashMap<>(dimMembers.size());
        for (Map.Entry<String, String> entry : dimMembers.entrySet()) {
            Map<String, String> member = new HashMap<>(1);
            member.put("number", entry.getValue());
            member.put("range", "10");
            paramsMap.put(entry.getKey(), Lists.newArrayList(member));
        }
        return paramsMap;
    }

    /**
     * 根据步骤id/数据集id 获取dto
     *
     * @param schemeId
     * @param dataSetId
     * @return
     */
    public static DatasetDto getDataSetDto(Long schemeId, Long dataSetId) {
        // Loads the scheme's dataparams and textparam. A non-zero dataSetId first loads the saved
        // dataset, but a DatasetDto stored in dataparams replaces it and is completed by
        // addDtoProperty. For non-dimension datasets the textparam values are then merged into the
        // data as filters. With no scheme row the method returns null even when a dataset id was
        // given.
        DatasetDto dto = null;
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme","dataparams, textparam",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (dy != null) {
            if (dataSetId != 0L) {
                dto = DatasetUtil.getSingleDataSetDto(dataSetId);
            }
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
            if (dataparams != null && dataparams.getDatasetDto() != null) {
                dto = dataparams.getDatasetDto();
                DatasetUtil.addDtoProperty(dto);
            }
            //写死套数类型 数据集不需要处理
            if(!DatasetUtil.isDimension(dto)){
                return setDataWithTextParam(dto,dy);
            }
        }
        return dto;
    }

    /**
     * 套数类型中，非动态维度类型有select框上面的成员
     * @param dto
     * @return
     */
    private static DatasetDto setDataWithTextParam(DatasetDto dto,DynamicObject dynamicObject){
        // textparam holds a JSON map of column number to text value, and only columns named in it
        // are touched. The new equality filters are appended to each column's existing filter
        // list, and the changed data is serialized back into the same dto.
        String dims = dynamicObject.getString("textparam");
        if(kd.bos.util.StringUtils.isNotEmpty(dims)){
            Map<String,String> textMap = SerializationUtils.fromJsonString(dims,Map.class);
            String data = dto.getData();
            DatasetDataVo datasetDataVo = JSON.parseObject(data,new TypeReference<DatasetDataVo>(){});
            List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
            for(DatasetPropertyVo datasetPropertyVo:datasetPropertyVoList){
                String number = datasetPropertyVo.getNumber();
                Integer paramType = datasetPropertyVo.getParamType();
                if(textMap.containsKey(number)){
                    String textValue = textMap.get(number);
                    List<DatasetFilterVo> filters = datasetPropertyVo.getFilters();
                    // A CUR column gets exactly one equality filter with the whole text value,
                    // even when it is empty.
                    if(ColumnParamTypeEnum.CUR.getCode() == paramType){
                        DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                        datasetFilterVo.setCondition("=");
                        datasetFilterVo.setValue(textValue);
                        filters.add(datasetFilterVo);
                    }
                    else if(ColumnParamTypeEnum.CURS.getCode() == paramType){
                        // A CURS value is split on commas and blank parts are dropped; the set
                        // removes duplicates, so "A,B,,A" gives equality filters for A and B in no
                        // fixed order.
                        Set<String> concreteFields = Sets.newHashSetWithExpectedSize(1);
                        if(StringUtils.isNotEmpty(textValue)) {
                            if (textValue.contains(",")) {
                                concreteFields = Arrays.stream(textValue.split(","))
                                        .filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toSet());
                            } else {
                                concreteFields.add(textValue);
                            }
                            for(String text:concreteFields){
                                DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                                datasetFilterVo.setCondition("=");
                                datasetFilterVo.setValue(text);
                                filters.add(datasetFilterVo);
                            }
                        }
                    }
                }
            }
            String curData = JSON.toJSONString(datasetDataVo);
            dto.setData(curData);
        }
        return dto;
    }

    public static DatasetDto getDataSetDtoByDynamicObject(Long dataSetId,Long schemeId){
        // Same lookup as getDataSetDto without the textparam merge: a DatasetDto in dataparams
        // wins over the dataset loaded by id, and a missing scheme row gives null.
        DatasetDto dto = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (dynamicObject != null) {
            if (dataSetId != 0L) {
                dto = DatasetUtil.getSingleDataSetDto(dataSetId);
            }
            DataFormula dataparams = JSONObject.parseObject(dynamicObject.getString("dataparams"), DataFormula.class);
            if (dataparams != null && dataparams.getDatasetDto() != null) {
                dto = dataparams.getDatasetDto();
                DatasetUtil.addDtoProperty(dto);
            }
        }
        return dto;

    }
    /**
     * 获取数据公式
     *
     * @param schemeId
     * @return
     */
    public static DataFormula getDataFormula(Long schemeId) {
        // Returns the scheme's whole parsed dataparams, or null when the row is missing or the
        // field parses to null.
        DataFormula dfl = null;
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (dy != null) {
            dfl = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);

        }
        return dfl;
    }

    /*获取查询的result*/
    public static Object getEnhanceRes(DatasetDto dto, Map<String, List<Map<String, String>>> params, ApplicationTypeEnum appType) {
        //获取结果集
        if (dto == null) {
            // A null dataset gives an empty list rather than null, as does a null preview result
            // at the end.
            return new ArrayList<>(12);
        }
        //获取维度变量值
        Map<String, Set<String>> fetchDataParams = buildFetchDataParams(params, false);
        //获取简称
        String modelShowNumber = getModelShowNumber(dto, appType);
        // The expression is rewritten only when the model has a show number; the last argument is
        // false for EMR and true for other applications. The dto passed in is changed in place, as
        // both expression and tempExpression are replaced.
        String tmpEx = dto.getExpression();
        if (StringUtils.isNotEmpty(modelShowNumber)) {
            tmpEx = DatasetUtil.replaceExpressionDimVar(modelShowNumber, dto.getExpression(), fetchDataParams, appType != ApplicationTypeEnum.EMR);
        }
        dto.setExpression(tmpEx);
        dto.setTempExpression(tmpEx);
        // Runs the preview on the substituted expression.
        Object result = DatasetUtil.getResultByPreview(dto, Boolean.FALSE);
        return result == null?new ArrayList<>(12):result;
    }

    /**
     * 获取选择面板的数据
     *
     * @param modelId
     * @param schemeId
     * @return
     */
    public static FormShowParameter getPivotPopForm(Long modelId, Long schemeId, boolean isFar) {
        // Reuses the dataset definition saved in the scheme when there is one; passing 0 means
        // only dataparams is consulted. Otherwise a new unsaved multi-row dto is built on the
        // model and carries the scheme id as chapter id. For FAR the model type switches the
        // source to EB or RPT and keeps merge model otherwise; outside FAR the dto is marked as
        // CM.
        DatasetDto dto = getDataSetDto(schemeId, 0L);
        OperationStatus status = OperationStatus.EDIT;
        status = OperationStatus.ADDNEW;

        if (dto == null) {
            status = OperationStatus.ADDNEW;
            dto = new DatasetDto();
            //新建dto
            dto.setType(DataSetTypeEnum.MULTIPLE_ROW.getType());
            dto.setDataSrcId(modelId);
            dto.setDataSrcType(DataSrcTypeEnum.MERGE_MODEL.getType());
            dto.setDiscmodelId(modelId);
            //设置非原生
            dto.setChapterId(schemeId);
            dto.setSave(false);
            if(isFar){
                // 获取当前数据集的模型类型
                ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(modelId,isFar);
                String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
                if(ModelSourceEnum.EB.getType().equals(modelType)){
                    dto.setDataSrcType(DataSrcTypeEnum.EB_MODEL.getType());
                }
                else if(ModelSourceEnum.RPT.getType().equals(modelType)){
                    dto.setDataSrcType(DataSrcTypeEnum.RPT_MODEL.getType());
                }
            }
            else{
                dto.setCm(true);
            }
        }

        // DatasetUtil builds the selection form parameters from this dto; the caller shows them.
        FormShowParameter popFormShow = DatasetUtil.getPopFormShow(dto, false);
        return popFormShow;
    }

    /**
     * 复制dimParams
     * 参数名几种情况：
     * 1、number
     * 2、number.范围
     * 3、number.$curs.自身
     * 4、number.$curs
     */
    public static Map<String, Set<String>> buildFetchDataParams(Map<String, List<Map<String, String>>> params, boolean needSelfRange) {
        // Turns each dimension's member maps into a set of parameter strings. Range 10 gives the
        // bare number, or number.self when needSelfRange is set. Another numeric range is mapped
        // through RangeEnum to its number text after a dot, a non-numeric range is appended as it
        // is, and a missing range leaves the bare number. With needSelfRange false, {number:E01,
        // range:10} gives E01 and {number:E01, range:$cur} gives E01.$cur.
        Map<String, Set<String>> newParams = new HashMap<>(12);

        //与当前模型下的起始成员做对比
        if (params != null) {
            for (Map.Entry<String, List<Map<String, String>>> entry : params.entrySet()) {
                String key = entry.getKey();
                // Each dimension's member list must be non-null; equal strings collapse into one
                // entry of the set.
                Set<String> innerParams = new HashSet<>(entry.getValue().size());
                List<Map<String, String>> value = entry.getValue();

                for (Map<String, String> member : value) {
                    String number = member.get("number");
                    String range = member.get("range") == null ? "" : String.valueOf(member.get("range"));
                    if (StringUtils.equals(range, String.valueOf(RangeEnum.VALUE_10.getValue()))) {
                        if (needSelfRange) {
                            innerParams.add(number + ".self");
                        } else {
                            innerParams.add(number);
                        }
                    } else {
                        String rangeNumber = "";
                        if (!StringUtils.isEmpty(range) && range.matches("^\\d+$")) {
                            rangeNumber = RangeEnum.getRangeByVal(Integer.parseInt(range)).getNumber();
                        }else{
                            //GROUPID.$cur.$cur
                            rangeNumber=range;
                        }
                        innerParams.add(number + (StringUtils.isEmpty(range) ? "" : "." + rangeNumber));
                    }

                }
                newParams.put(key, innerParams);
            }
        }

        return newParams;
    }

    /**
     * 获取简称
     *
     * @param dto
     * @param appType
     * @return
     */
    public static String getModelShowNumber(DatasetDto dto, ApplicationTypeEnum appType) {
        // Chooses the model reader by application. For FAR, the model type derived from the dto's
        // source type and id selects EB or BCM, with CM and RPT both read through BCM; CM uses BCM
        // and EMR uses EMR. Any other case, a null dto or a FAR model of another type returns an
        // empty string, which makes getEnhanceRes skip the expression rewrite.
        String number = "";
        if (dto == null) {
            return number;
        }
        Long srcId = dto.getDataSrcId();

        DynamicObject model;
        if (ApplicationTypeEnum.FAR == appType) {
            ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dto);
            if (modelStrategyEx != null) {
                // 获取当前数据集的模型类型
                DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
                String modelType = modelTypeEnum.getType();
                if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                    model = EBDataReader.getModel(srcId);
                    number = model.getString("shownumber");
                }
                //如果当前模型为cm模型
                else if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
                    model = BCMDataReader.getModel(srcId);
                    number = model.getString("shownumber");
                }
            }
        } else if (ApplicationTypeEnum.CM == appType) {
            model = BCMDataReader.getModel(srcId);
            number = model.getString("shownumber");
        } else if (ApplicationTypeEnum.EMR == appType) {
            model = EMRDataReader.getModel(srcId);
            number = model.getString("shownumber");
        }

        return number;
    }

    /**
     * 判断是否已经填充所有参数
     *
     * @param dto
     * @param fillParams
     * @return true 代表已填充所有参数， 否则代表没全部填充
     */
    public static boolean checkFillAllParams(DatasetDto dto, Map<String, List<Map<String, String>>> fillParams) {
        // True when the expression has no parameter dimensions, and false when some exist but
        // fillParams is null or empty. Otherwise every parameter dimension must map to a non-empty
        // list.
        boolean isFullParams = true;
        Map<String, Boolean> f7Dims = getF7Dims(dto.getExpression());
        if (f7Dims == null || f7Dims.isEmpty()) {
            return true;
        }

        if (fillParams == null || fillParams.isEmpty()) {
            return false;

        }

        for (Map.Entry<String, Boolean> entry : f7Dims.entrySet()) {
            String key = entry.getKey();
            // Keys are matched exactly, so fillParams must use the uppercased dimension keys that
            // getF7Dims produces; keyTransferUpper yields such keys.
            if (fillParams.get(key) == null || fillParams.get(key).isEmpty()) {
                isFullParams = false;
                break;
            }
        }
        return isFullParams;
    }

    /*
     *处理spark导致的dtoParam转义异常
     */
    public static DatasetDto handleDtoParamException(DatasetDto dto) {
        // Parses the dto's data and asks for its serialized filter param. If that throws, the
        // param is cleared and the data is written back without it, so the dataset still runs,
        // only without the filter. Data that parses to null leaves the dto as it was; the same dto
        // is returned in every case.
        DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
        });

        if (datasetDataVo != null) {
            try {
                datasetDataVo.getSerializedParam();
            } catch (Exception e) {
                datasetDataVo.setParam(null);
                dto.setData(JSONObject.toJSONString(datasetDataVo));
            }
        }
        return dto;
    }
    /**
     * Returns a new map with keys uppercased in the JVM default locale, and null stays null. Keys
     * that differ only in case collide, and Collectors.toMap then throws IllegalStateException.
     */
    public static Map<String,List<Map<String,String>>> keyTransferUpper(Map<String,List<Map<String,String>>> objectMap){
        if(Objects.isNull(objectMap)){
            return null;
        }
        return objectMap.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> entry.getKey().toUpperCase(),
                        Map.Entry::getValue
                ));
    }

    /**
     * 对象转化
     * @param dynamicObject
     * @return PivotStyleCondi
     */
    public static PivotStyleCondi buildStyleCondi(DynamicObject dynamicObject){
        // Copies a style-condition row into a PivotStyleCondi, turning every field into a string.
        // The times are formatted with the platform's date-time pattern, and the creator and
        // modifier ids are resolved to user names. Each field read here must be present, since
        // toString and format are called directly.
        Date createTimeDate = (Date) dynamicObject.get("createtime");
        Date modifyTimeDate = (Date) dynamicObject.get("modifytime");

        // A new SimpleDateFormat is created per call because that class is not thread-safe and
        // must not be shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
        String createTimmStr = dateFormat.format(createTimeDate);
        String modifyTimeStr = dateFormat.format(modifyTimeDate);

        long createUserId = dynamicObject.getLong("creatorid_id");
        long modifyUserId = dynamicObject.getLong("modifierid_id");

        Map<String, Object> createUserInfoByID = UserServiceHelper.getUserInfoByID(createUserId);
        // String.valueOf turns a missing name in the user info into the text null.
        String createUserName = String.valueOf(createUserInfoByID.get("name"));
        Map<String, Object> modifyUserInfoByID = UserServiceHelper.getUserInfoByID(modifyUserId);
        String modifyUserName = String.valueOf(modifyUserInfoByID.get("name"));

        PivotStyleCondi pivotStyleCondi = new PivotStyleCondi();
        pivotStyleCondi.setId(dynamicObject.get("id").toString());
        pivotStyleCondi.setPivotSchemeId(dynamicObject.get("pivotschemeid").toString());
        pivotStyleCondi.setName(dynamicObject.get("name").toString());
        pivotStyleCondi.setScopes(dynamicObject.get("scopes").toString());
        pivotStyleCondi.setStyles(dynamicObject.get("styles").toString());
        pivotStyleCondi.setHeaders(dynamicObject.get("headers").toString());
        pivotStyleCondi.setTypeCell(dynamicObject.get("celltype").toString());
        pivotStyleCondi.setTypeHeader(dynamicObject.get("headertype").toString());
        pivotStyleCondi.setIndex(dynamicObject.get("index").toString());
        pivotStyleCondi.setEnabled(dynamicObject.get("isenabled").toString());
        pivotStyleCondi.setCreateUser(createUserName);
        pivotStyleCondi.setCreateTime(createTimmStr);
        pivotStyleCondi.setModifyUser(modifyUserName);
        pivotStyleCondi.setModifyTime(modifyTimeStr);
        return pivotStyleCondi;
    }

    /**
     * @description 构建返回对象
     * @param object 返回的一条PivotStyleCondi class
     * @return Map<String,Object>
     */
    public static Map<String,Object> buildReturnObject(Object object){
        // Wraps the object in a one-entry map keyed by its runtime simple class name, so a
        // PivotStyleCondi is stored under PivotStyleCondi; a null object throws on getClass.
        Map<String,Object> params=new HashMap<String,Object>(4);
        params.put(object.getClass().getSimpleName(),object);
        return params;
    }

    /**
     * @description 构建返回对象
     * @param pivotModel 返回的一条PivotModel class
     * @return Map<String,Object>
     */
    public static Map<String,Object> buildPivotModel(PivotModel pivotModel){
        // Same wrapping for a PivotModel, keyed by the runtime class, so a subclass instance would
        // be stored under the subclass's own simple name.
        Map<String,Object> params=new HashMap<String,Object>(4);
        params.put(pivotModel.getClass().getSimpleName(),pivotModel);
        return params;
    }
}
