/*
 * Drives a pivot filter sub page whose editors are built from a dataset passed, as JSON, in the
 * form show parameters. On new data it branches on whether the dataset is dimensional. Dimensional
 * datasets get member pickers with default members and optional text editors; other datasets get
 * text editors for their variable columns. Shared state lives in the page cache: the dimension
 * map, the field-to-dimension map, the selected members per short number, the text field numbers
 * and the dimension flag. Controls are created lazily in onGetControl, multi-select picks return
 * through closedCallBack, and a "getF7Member" command from the main page makes dealMsg collect the
 * current values and send them back. afterCreateNewData must fill the caches before the other
 * handlers can find anything.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.SubPage;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModelStrategyEx;

/**
 * Acts as a sub page: dealMsg receives commands, sendMsg replies, and setPage/getPage keep the
 * generated layout so that onGetControl can find elements by key.
 */
public class PivotF7Plugin extends AbstractBaseDMFormPlugin implements DynamicPage, SubPage {


    /**
     * Keys of custom parameters read from the form show parameter that opened this page.
     */
    private static final String MODELID = "modelId";
    private static final String DATASETID = "datasetId";
    private static final String SHORTNUMBERLIST = "shortNumberList";
    // 传递进来的默认成员
    private static final String DEFAULTMEMBERS = "defaultMembers";
    /**
     * Show-parameter key of the scheme id; getSchemeId casts its value straight to Long.
     */
    protected static final String SCHEME = "scheme";

    // 当前用的所有维度信息
    protected static final String ALL_DIM_MAP_CACHE = "allDimMap";
    // 根据缓存的所有维度信息，获取到维度字段的映射关系
    protected static final String DIMF7MAP = "dimf7map";

    /**
     * Key of the single area that every generated picker and text editor is added to.
     */
    private static final String DIM_PANEL = "f7panel";
    /**
     * Show-parameter key whose value is the dataset serialized as JSON; getDataSetDto parses it
     * again on every call.
     */
    private static final String DataSetDto = "DataSetDto";
    /**
     * Page-cache key of a JSON map from dimension short number to a list of member maps with the
     * keys id, number, name and range.
     */
    private static final String DIMMEMBERSSTR = "DimMembersStr";
    /**
     * Prefix put on multi-select picker names; closedCallBack recognises returns whose action id
     * starts with it and strips it to get the field key back.
     */
    private static final String MUL_PREFIX = "Mul_";

    /**
     * Page-cache keys: one for the "true"/"false" dimension flag read by dealMsg, one for the JSON
     * set of text field numbers.
     */
    private static final String ISDIMENSIONCACHE = "isdimension";
    private static final String TEXTNUMBERSCACHE = "textnumberscache";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        DatasetDto dataSetDto = getDataSetDto();
        // Defaults to true so the flag is cached even without a dataset; dealMsg then stops
        // earlier because checkDatasetDto fails.
        Boolean isDimension = Boolean.TRUE;
        if (Objects.nonNull(dataSetDto)) {
            isDimension = DatasetUtil.isDimension(dataSetDto);
            if (isDimension) {
                dimensionDataSrcCreateNewData(dataSetDto);
            } else {
                noDimensionDataSrcCreateNewData(dataSetDto);
            }
        }
        // Stored as text because the page cache holds strings; dealMsg parses it back with
        // Boolean.parseBoolean.
        getPageCache().put(ISDIMENSIONCACHE, String.valueOf(isDimension));
    }

    private void dimensionDataSrcCreateNewData(DatasetDto dataSetDto) {
        // Must run first: it caches the dimension map that getAllDimMap, and therefore
        // initSelectedMembers and builderF7Member, read, and it throws if that map cannot be
        // found.
        makeUpF7Area(dataSetDto);

        // Seeds the selected-member cache so a multi picker opened before any pick already shows
        // the defaults.
        initSelectedMembers();

        // 构建各维度默认 value
        builderF7Member(dataSetDto);

        // 获取text扩展维度
        Long extendModelId = dataSetDto.getExtendsModelId();
        // Only an extension model creates text editors and fills the text-number cache in
        // createExtendTextParam, so saved text values are applied only then.
        if (LongUtil.isValidLong(extendModelId)) {
            setDynamicTextValue();
        }

    }


    private void noDimensionDataSrcCreateNewData(DatasetDto dataSetDto) {
        // 非维度
        // 生成动态文本，同时设置默认值
        createDynamicText(dataSetDto);
        // Runs after createDynamicText because it only sets fields whose numbers that method
        // cached.
        setDynamicTextValue();
    }

    private void setDynamicTextValue() {
        // The scheme's textparam column holds a JSON map from text field number to its saved
        // value.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "textparam",
                new QFilter[]{new QFilter("id", "=", getSchemeId())});
        if (dy != null) {
            String dims = dy.getString("textparam");
            if (StringUtils.isNotEmpty(dims)) {
                String textNumbersCache = getPageCache().get(TEXTNUMBERSCACHE);
                // Without cached text numbers no editor exists, so nothing is set.
                if (Objects.nonNull(textNumbersCache)) {
                    Set<String> textNumbers = SerializationUtils.fromJsonString(textNumbersCache, Set.class);
                    Map<String, String> textMap = SerializationUtils.fromJsonString(dims, Map.class);
                    for (Map.Entry<String, String> entry : textMap.entrySet()) {
                        String entryKey = entry.getKey();
                        // Saved entries for columns that no longer have an editor on the page are
                        // skipped. For example, saved {"v1":"2023","v2":"x"} with cached numbers
                        // ["v1"] sets only v1.
                        if (textNumbers.contains(entryKey)) {
                            getModel().setValue(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
    }

    private void createDynamicText(DatasetDto dataSetDto) {
        Area dimPanel = new Area(DIM_PANEL);
        Page page = new Page();
        // 获取数据集的变量
        DatasetVarAndDim datasetVarAndDim = DatasetServiceHelper.getDimVars(dataSetDto);
        // Columns become text editors only if their number is in either the single-value (cur) or
        // multi-value (curs) variable list of the dataset.
        List<String> curShortNumberList = datasetVarAndDim.getCurShortNumberList();
        List<String> cursShortNumberList = datasetVarAndDim.getCursShortNumberList();

        JSONObject jsonObject = JSON.parseObject(dataSetDto.getData());
        JSONArray columns = jsonObject.getJSONArray("columns");
        Set<String> textNumberSet = Sets.newHashSetWithExpectedSize(columns.size());
        if (columns.size() > 0) {
            columns.forEach(column -> {
                JSONObject columnObject = (JSONObject) column;
                String number = columnObject.getString("number");
                String name = columnObject.getString("name");
                // Example: columns "v1" and "amt" with a cur list of ["v1"] give one editor, for
                // v1, and cache only "v1".
                if (curShortNumberList.contains(number) || cursShortNumberList.contains(number)) {
                    textNumberSet.add(number);
                    TextEditElement textEditElement = ElementHelper.createTextEditElement(name, number);
                    dimPanel.addElement(textEditElement);
                }
            });
        }
        // Written even when the set is empty, so later readers get an empty set instead of finding
        // no cache entry.
        getPageCache().put(TEXTNUMBERSCACHE, SerializationUtils.toJsonString(textNumberSet));
        page.addArea(dimPanel);
        // The page is stored before updatePage so that onGetControl, which looks elements up
        // through getPage, can find the new editors.
        setPage(getView(), page);
        page.updatePage(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        // Only fields with a rendered control are handled; other properties change without any
        // check.
        Control c = getView().getControl(e.getProperty().getName());

        if (Objects.isNull(c)) return;
        // Keeps a member picker from being cleared: an empty new selection is replaced by the
        // previous one. Only the first row of the change set is inspected.
        if (c instanceof MulBasedataEdit) { //多选
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            DynamicObjectCollection oldValue = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue) || newValue.isEmpty()) {
                getModel().setValue(key, oldValue);
            }
        } else if (c instanceof BasedataEdit) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue)) {
                getModel().setValue(key, oldValue);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();

        // Without the field-to-dimension map from the page cache the picker keeps its default
        // list.
        Map<String, Long> f7DimMap = getAllF7Map();
        if (f7DimMap == null || f7DimMap.isEmpty())
            return;
        Long dimId = f7DimMap.get(key);

        // 数据集有数据源时，按数据源模型过滤
        Long farModelId = getCurModelId();
        DatasetDto dataSetDto = getDataSetDto();
        if (dataSetDto != null && dataSetDto.getDataSrcId() != null && dataSetDto.getDataSrcId() != 0) {
            farModelId = dataSetDto.getDataSrcId();
        }


        // Unknown fields and a missing or zero model leave the picker unfiltered.
        if (dimId == null || farModelId == null || farModelId == 0)
            return;

        // Limits the picker to members of the chosen model and of the dimension bound to this
        // field.
        QFilter qFilter = new QFilter("model", "=", farModelId);
        qFilter.and("dimension", "=", dimId);

        ((IF7Operator) evt.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);

        // Year and period pickers also hide relative members; the field key is matched to the
        // entity numbers without regard to case.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(key)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(key)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        evt.setCustomQFilters(filterList);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Controls are only created for keys that match an element on the stored dynamic page;
        // other keys keep the default control.
        if (this.getPage(this.getView()) != null) {

            Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (element == null)
                return;

            // Text elements need no dimension lookup, so they get a plain editor.
            if (TextEditElement.class.isAssignableFrom(element.getClass())) {
                createTextEditOnGetControl(e);
            } else {

                Map<String, Long> f7DimMap = getAllF7Map();
                if (f7DimMap == null || f7DimMap.isEmpty())
                    return;

                // Picker fields need a dimension id from the cached field map; fields without one
                // keep the default control.
                Long dimId = f7DimMap.get(e.getKey());
                if (dimId == null)
                    return;
                DatasetDto dataSetDto = getDataSetDto();
                if (dataSetDto == null) return;
                DisModelTypeEnum modelTypeEnum = DisModelTypeEnum
                        .getModelType(dataSetDto.getDataSrcType(),
                                dataSetDto.getDataSrcId());
                ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
                List<DimensionInfo> allDim = modelStrategyEx.getDim().getDimList(false);
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimId);
                // In the CM context the EB handling is always off. When it is on, the picker gets
                // the dataset's EB dataset or "default". When it is off, the multi picker gets
                // null and the single picker gets an empty string.
                boolean isEb = isCM() ? false : DisModelTypeEnum.EB == modelTypeEnum;

                if (element instanceof MultiBaseEditElement) {
                    // The multi picker is given the cached selections, or the defaults when the
                    // cache is empty, so earlier choices appear preselected.
                    List<DimMemberInfo> selecteds = getCurDimSelectedByShortNum(dimensionInfo.getShortNumber());
                    // The picker name carries MUL_PREFIX, the prefix closedCallBack checks on
                    // return.
                    MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().createMultiMemberF7(getView(), dimensionInfo, MUL_PREFIX + e.getKey(), getPluginName(), selecteds, isEb ? (dataSetDto != null ? dataSetDto.getEbDataset() : "default") : null, true, false);
                    e.setControl(mulF7);
                } else if (element instanceof BaseEditElement) {
                    BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this, dimensionInfo, e.getKey(), null, false, isEb ? (dataSetDto != null ? dataSetDto.getEbDataset() : "default") : "");
                    e.setControl(singleMemberF7);
                }
            }
        }
    }

    private void createTextEditOnGetControl(OnGetControlArgs e) {
        // The editor is bound to this plugin's model and view, and click events come back to this
        // plugin.
        TextEdit edit = new TextEdit();
        edit.setKey(e.getKey());
        edit.setModel(this.getModel());
        edit.setView(this.getView());
        edit.addClickListener(this);
        e.setControl(edit);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Closes without an action id or return data, such as a cancelled picker, change nothing.
        if (Objects.isNull(actionId) || Objects.isNull(returnData)) return;
        // Only multi-select pickers are handled here; single pickers write their value through the
        // model.
        if (actionId.startsWith(MUL_PREFIX)) {
            //多值
            buildMulReturnData(returnData, actionId);
        }
    }

    public void buildMulReturnData(Object returnData, String actionId) {
        Object[] ids = null;
        List<Map<String, String>> selectedMs = new ArrayList<>(12);
        // The field key is the action id without the prefix; for example, "Mul_entity" gives key
        // "entity", mapped through getShortNumByF7Key to that dimension's short number.
        String shortNum = getShortNumByF7Key(actionId.replace(MUL_PREFIX, ""));
        // List-style returns carry member data in each row's data map. Missing values default to
        // id "0", empty number and name, and range "10", with range taken from the "scope" entry.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rDSelectedRows = (ListSelectedRowCollection) returnData;
            // Ids come from the row primary keys, in selection order, and are later set on the
            // multi-value field.
            ids = rDSelectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList()).toArray();
            for (ListSelectedRow row : rDSelectedRows) {
                Map<String, Object> dataMap = row.getDataMap();
                if (dataMap != null) {
                    Map<String, String> member = new HashMap<>(12);
                    member.put("id", String.valueOf(dataMap.getOrDefault("id", "0")));
                    member.put("number", String.valueOf(dataMap.getOrDefault("number", "")));
                    member.put("name", String.valueOf(dataMap.getOrDefault("name", "")));
                    member.put("range", String.valueOf(dataMap.getOrDefault("scope", "10")));
                    selectedMs.add(member);
                }
            }
        } else {
            DynamicObjectCollection memberList = ((DynamicObjectCollection) returnData);
            // For a tree-style return the ids come from the value at property index 4, while the
            // cached member maps use the mid1, mnum1, mname1 and filltypevalue1 fields.
            ids = memberList.stream().map(v -> v.getLong(4)).collect(Collectors.toList()).toArray();
            for (DynamicObject dy : memberList) {
                Map<String, String> member = new HashMap<>(12);
                member.put("id", dy.getString("mid1"));
                member.put("number", dy.getString("mnum1"));
                member.put("name", dy.getString("mname1"));
                member.put("range", dy.getString("filltypevalue1")); //整数类型
                selectedMs.add(member);
            }
        }

        // Only this dimension's entry is replaced, so picks already cached for other dimensions
        // are kept.
        Map<String, List<Map<String, String>>> dimMembers = getDimPageCacheMembers();
        if (dimMembers == null) {
            dimMembers = new HashMap<>(12);
        }

        dimMembers.put(shortNum, selectedMs);
        // This cache is what getMembers reads first when answering the main page, so the picked
        // range values are kept.
        getView().getPageCache().put(DIMMEMBERSSTR, SerializationUtils.toJsonString(dimMembers));

        getModel().
                setValue(actionId.replace(MUL_PREFIX, ""), ids);
        // The changed field is refreshed by its lower-cased key, then the whole view is refreshed.
        getView().updateView(actionId.replace(MUL_PREFIX, "").toLowerCase());
        getView().updateView();
    }


    private List<DimMemberInfo> getCurDimSelectedByShortNum(String shortNum) {

        List<DimMemberInfo> dimMemberInfos = new ArrayList<>(12);
        List<Map<String, String>> cacheSelectedByShortNum = getCacheSelectedByShortNum(shortNum);
        // Returns an empty list rather than null, so the multi picker always gets a list.
        if (cacheSelectedByShortNum == null) return dimMemberInfos;

        for (Map<String, String> stringMap : cacheSelectedByShortNum) {
            DimMemberInfo dimMemberInfo = new DimMemberInfo();
            // A missing id becomes 0 and a missing name an empty string, while a missing number
            // stays null.
            dimMemberInfo.setId(Long.parseLong(stringMap.getOrDefault("id", "0")));
            dimMemberInfo.setName(stringMap.getOrDefault("name", ""));
            dimMemberInfo.setNumber(stringMap.getOrDefault("number", null));
            try {
                // A range that is missing defaults to 10, and one that cannot be parsed, for
                // example "abc", also falls back to 10.
                dimMemberInfo.setRange(Integer.parseInt(stringMap.getOrDefault("range", "10")));
            } catch (Exception e) {
                dimMemberInfo.setRange(10);
            }
            dimMemberInfos.add(dimMemberInfo);
        }
        return dimMemberInfos;
    }

    private List<Map<String, String>> getCacheSelectedByShortNum(String shortNum) {
        Map<String, List<Map<String, String>>> dimPageCacheMembers = getDimPageCacheMembers();
        // With no cache the defaults are computed again from the model service in FAR, or else
        // taken from the show parameters; the fallback is not written back to the cache.
        if (dimPageCacheMembers == null) {
            dimPageCacheMembers = isFAR()
                    ? PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), getAllDimMap())
                    : getDefaultMembers();
        }

        if (dimPageCacheMembers == null) return null;
        return dimPageCacheMembers.get(shortNum);
    }

    private Map<String, List<Map<String, String>>> getDimPageCacheMembers() {
        String dimMembersStr = getView().getPageCache().get(DIMMEMBERSSTR);
        Map<String, List<Map<String, String>>> dimMembers = null;
        // Returns null for a missing or empty cache entry, which callers treat as "use defaults".
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dimMembersStr)) {
            dimMembers = SerializationUtils.fromJsonString(dimMembersStr, Map.class);
        }
        return dimMembers;
    }

    private void initSelectedMembers() {
        // 把默认获取到的值，全部写入缓存；
        Map<String, List<Map<String, String>>> dimPageCacheMembers = isFAR()
                ? PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), getAllDimMap())
                : getDefaultMembers();

        getView().getPageCache().put(DIMMEMBERSSTR, SerializationUtils.toJsonString(dimPageCacheMembers));

    }


    private String getShortNumByF7Key(String f7key) {
        Map<String, Long> f7DimMap = getAllF7Map();
        if (f7DimMap == null || f7DimMap.isEmpty())
            return null;

        Long dimId = f7DimMap.get(f7key);
        // Returns null as soon as any step is missing: no field map, unknown key, no dataset or no
        // matching dimension.
        if (dimId == null) return null;
        DatasetDto dataSetDto = getDataSetDto();
        if (dataSetDto == null) return null;
        DimensionInfo dimensionInfo = getDimensionInfo(dimId);
        return dimensionInfo != null ? dimensionInfo.getShortNumber() : null;

    }


    private DimensionInfo getDimensionInfo(Long dimId) {
        DatasetDto dataSetDto = getDataSetDto();
        if (dataSetDto == null) return null;

        // The model strategy is built from the dataset on each call, and the dimension list is
        // requested with false.
        ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
        List<DimensionInfo> allDim = modelStrategyEx.getDim().getDimList(false);
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDim, dimId);
        return dimensionInfo;
    }

    /////////////////////////////////////////////上下文数据获取


    // 模型id
    private Long getCurModelId() {
        // Converted through TypeUtils, so the parameter may arrive as a non-Long number or as
        // text.
        Long modelId = TypeUtils.convertToLong(getView().getFormShowParameter().getCustomParam(MODELID));
        return modelId;
    }

    @SuppressWarnings("all")
    private List<String> getShortNumberList() {
        return (List<String>) getView().getFormShowParameter().getCustomParam(SHORTNUMBERLIST);
    }

    private boolean checkDatasetDto(boolean isShowTip) {
        DatasetDto dataSetDto = getDataSetDto();
        if (dataSetDto == null) {
            // Callers pass false during setup so a missing dataset is ignored silently; true would
            // show a tip asking the user to select or add a dataset.
            if (isShowTip)
                getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。", "PivotViewPlugin_15", "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    @SuppressWarnings("all")
    private DatasetDto getDataSetDto() {
        Object customParam = getView().getFormShowParameter().getCustomParam(DataSetDto);
        if (customParam != null) {
            return SerializationUtils.fromJsonString(customParam.toString(), DatasetDto.class);
        }
        return null;
    }

    @SuppressWarnings("all")
    private Map<String, List<Map<String, String>>> getDefaultMembers() {
        return (Map<String, List<Map<String, String>>>) getView().getFormShowParameter().getCustomParam(DEFAULTMEMBERS);
    }

    @SuppressWarnings("all")
    private Map<String, Long> getAllF7Map() {
        String str = getView().getPageCache().get(DIMF7MAP);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(str))
            return null;
        // Unlike the other cache entries, this map is stored in a byte-serialized form and read
        // back with deSerializedBytes.
        return (Map<String, Long>) deSerializedBytes(str);
    }

    // 数据集Id
    @SuppressWarnings("all")
    private Long getDatasetId() {
        // Requires the datasetId parameter: if it is missing, toString is called on null and
        // throws.
        Long dataSetId = Long.parseLong(getView().getFormShowParameter().getCustomParam(DATASETID).toString());
        return dataSetId;
    }

    // 方案id
    @SuppressWarnings("all")
    private Long getSchemeId() {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam(SCHEME);
        return schemeId;
    }

    // 判断方案是否为不可编辑的扩展分析方案
    @SuppressWarnings("all")
    private boolean isJXSchemeExtendAnalysis() {

        // True only in the CM context, for a non-zero scheme whose saved dataparams describe an
        // extension model dataset and have editing turned off.
        if (!isCM() || getSchemeId() == null || getSchemeId() == 0) return false;
        DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "dataparams",
                new QFilter[]{new QFilter("id", "=", getSchemeId())});
        if (dy != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(dy.getString("dataparams"))) {
            DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);

            DatasetDto datasetDto = dataparams.getDatasetDto();
            if (Objects.isNull(datasetDto.getExtendsModelNumber())) {
                return false;
            }
            if (dataparams != null && !dataparams.isAllowEdit()) {
                return true;
            }
        }
        return false;
    }


    private void makeUpF7Area(DatasetDto dataSetDto) {

        Area dimPanel = new Area(DIM_PANEL);
        Page page = new Page();
        // Without a dataset the method returns before any page is stored, so onGetControl then
        // creates no controls.
        if (dataSetDto == null || !checkDatasetDto(false)) {
            return;
        }
        // The dimension map is keyed by short number; each entry is a map that holds at least a
        // "number" value, which builderF7Member reads.
        Map<String, Map<String, String>> allDimMap = PivotServiceHelper.getDimMap(getView(), dataSetDto);
        if (allDimMap == null)
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin"));

        // Cached as Base64 so that getAllDimMap can restore it for later calls.
        getView().getPageCache().put(ALL_DIM_MAP_CACHE, SerializationUtils.serializeToBase64(allDimMap));

        // By default the pickers are the dimensions used in the dataset expression, each with a
        // flag that buildDimPanel receives.
        Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dataSetDto.getExpression());

        // A non-editable CM extension scheme replaces this set with a fixed configuration from
        // F7DimHelper.
        if (isCM() && isJXSchemeExtendAnalysis()) {
            f7Dims = F7DimHelper.getCMF7Config();
        }
        List<String> shortNumberList = f7Dims.keySet().stream().collect(Collectors.toList());
        // 对维度进行排序
        List<String> sortedShortNumber = sortShortNumber(shortNumberList);

        // 生成表达式涉及到的维度过滤器
        PivotServiceHelper.buildDimPanel(dimPanel, sortedShortNumber, f7Dims, getView(), dataSetDto);

        Long extendModeId = dataSetDto.getExtendsModelId();
        // Extension models add text editors for their variable columns in the same area as the
        // pickers.
        if (LongUtil.isValidLong(extendModeId)) {
            // 获取text扩展维度
            createExtendTextParam(dataSetDto, dimPanel);
        }
        page.addArea(dimPanel);
        setPage(getView(), page);
        page.updatePage(getView());

    }

    private void createExtendTextParam(DatasetDto dataSetDto, Area dimPanel) {
        Long extendModelId = dataSetDto.getExtendsModelId();
        if (LongUtil.isValidLong(extendModelId)){
            String data = dataSetDto.getData();
            if (StringUtils.isNotEmpty(data)) {
                // Unlike createDynamicText, this reads typed column objects and selects variables
                // by their param type, not by the dataset variable lists.
                DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
                });

                List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
                if (Objects.isNull(datasetPropertyVoList)) {
                    return;
                }
                Set<String> textNumberSet = Sets.newHashSetWithExpectedSize(datasetPropertyVoList.size());
                for (DatasetPropertyVo datasetPropertyVo : datasetPropertyVoList) {
                    Integer paramType = datasetPropertyVo.getParamType();
                    // Only columns whose param type is CUR or CURS get an editor; columns with no
                    // param type are skipped.
                    if (Objects.isNull(paramType) ||
                            ColumnParamTypeEnum.CUR.getCode() != paramType && ColumnParamTypeEnum.CURS.getCode() != paramType) {
                        continue;
                    }
                    String name = datasetPropertyVo.getName();
                    String number = datasetPropertyVo.getNumber();
                    TextEditElement textEditElement = ElementHelper.createPivotTextEditElement(name, number);
                    dimPanel.addElement(textEditElement);
                    textNumberSet.add(number);
                }
                // Overwrites any earlier set, so only the editors built here are later filled and
                // reported.
                getPageCache().put(TEXTNUMBERSCACHE, SerializationUtils.toJsonString(textNumberSet));

            }
        }
    }



    private Map<String, List<Map<String, String>>> getMembers() {
        Map<String, List<Map<String, String>>> dimMembers = new HashMap<>(12);
        // The "DisF7Set" cache entry is a serialized map from field key to dimension short number;
        // the result is keyed by that short number.
        String disF7Set = getView().getPageCache().get("DisF7Set");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(disF7Set)) {
            Map<String, String> dims = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(disF7Set);
            for (Map.Entry<String, String> entry : dims.entrySet()) {
                String dim = entry.getKey();
                String shortNumber = entry.getValue();
                List<Map<String, String>> maps = new ArrayList<>(12);
                // Every picker must have a value, and an empty multi-value collection counts as
                // missing, so the user is asked to complete the dataset parameters.
                if (Objects.isNull(getModel().getValue(dim)) || ((getModel().getValue(dim) instanceof MulBasedataDynamicObjectCollection) && ((MulBasedataDynamicObjectCollection) getModel().getValue(dim)).isEmpty())) {
                    throw new KDBizException(ResManager.loadKDString("请先补全数据集参数。", "PivotViewPlugin_10", "epm-far-formplugin"));
                }
                Object dyn = getModel().getValue(dim);
                if (Objects.isNull(dyn)) continue;


                // Controls are looked up by the lower-cased field key.
                Control c = getView().getControl(dim.toLowerCase());
                if (c == null) {
                    throw new KDBizException("F7 key is null");
                }
                if (c instanceof MulBasedataEdit) {

                    // Cached picks win because they keep each member's range. Only when nothing is
                    // cached are the model values used, each with range "10".
                    List<Map<String, String>> selected = getCacheSelectedByShortNum(shortNumber);
                    if (selected != null && !selected.isEmpty()) {
                        maps.addAll(selected);
                    } else {

                        // 获取选择的值
                        DynamicObjectCollection collection = (DynamicObjectCollection) dyn;
                        collection.stream().forEach(v -> {
                            String memberValue1 = v.getString("fbasedataid.number");
                            String id1 = v.getString("fbasedataid.id");
                            String name1 = v.getString("fbasedataid.name");
                            Map<String, String> dimM1 = new HashMap<>(4);
                            dimM1.put("id", id1);
                            dimM1.put("name", name1);
                            dimM1.put("number", memberValue1);
                            dimM1.put("range", "10");
                            maps.add(dimM1);
                        });

                    }
                } else if (c instanceof BasedataEdit) {

                    // A single picker yields exactly one member map, with range "10".
                    String memberValue = ((DynamicObject) dyn).getString("number");
                    String id = ((DynamicObject) dyn).getString("id");
                    String name = ((DynamicObject) dyn).getString("name");
                    Map<String, String> dimM = new HashMap<>(4);
                    dimM.put("id", id);
                    dimM.put("name", name);
                    dimM.put("number", memberValue);
                    dimM.put("range", "10");
                    maps.add(dimM);
                }

                // Example: entry "entity" to "E" with the cached pick id "5" gives {"E":
                // [{"id":"5", ...}]} in the reply.
                dimMembers.put(shortNumber, maps);
            }
        }
        return dimMembers;
    }

    private void builderF7Member(DatasetDto datasetDto) {
        if (!checkDatasetDto(false)) return;

        String disF7Set = getView().getPageCache().get("DisF7Set");
        // Without the field map from the page cache there are no pickers to fill.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(disF7Set)) {
            return;
        }
        Map<String, Map<String, String>> allDimMap = getAllDimMap();


        Map<String, List<Map<String, String>>> defaultMultiMembers = isFAR()
                ? PivotServiceHelper.getFarDefaultDimValue(getCurModelId(), getDatasetId(), getSchemeId(), allDimMap)
                : getDefaultMembers();
        Map<String, String> dims = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(disF7Set);

        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Without a dataset the model type is looked up with "-1" and 0, and the result is used
        // for the short-number mapping below.
        String dataSrc = Objects.isNull(datasetDto) ? "-1" : datasetDto.getDataSrcType();
        Long srcId = Objects.isNull(datasetDto) ? Long.valueOf(0L) : datasetDto.getDataSrcId();
        DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dataSrc, srcId);

        // Maps a short number to the real short number, used when the defaults are keyed
        // differently from the field map.
        Map<String, String> upperNumToRealNum = PivotServiceHelper
                .getRealDimShortNumber(getCurModelId(), modelTypeEnum.getType());

        // Without defaults no field is prefilled, so the pickers stay empty until the user picks.
        if (defaultMultiMembers == null || defaultMultiMembers.isEmpty()) return;

        for (Map.Entry<String, String> entry : dims.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Map<String, String> map = allDimMap.get(value);
            String number = map.get("number");
            // Defaults are looked up by the short number first and then by its mapped real short
            // number. For example, "FY" with no default entry is tried again as
            // upperNumToRealNum.get("FY"); if that also has no members, the field is skipped.
            if (defaultMultiMembers.get(value) == null || defaultMultiMembers.get(value).isEmpty()) {
                value = upperNumToRealNum.get(value);
                if (defaultMultiMembers.get(value) == null || defaultMultiMembers.get(value).isEmpty()) continue;
            }

            // Members are resolved again by number against the model, so a default whose number no
            // longer exists is dropped.
            List<DimMemberInfo> dimMemberInfos = buildDimMembers(number, defaultMultiMembers.get(value));

            Control c = getView().getControl(key.toLowerCase());
            if (c == null) {
                throw new KDBizException("F7 key is null");
            }

            if (c instanceof MulBasedataEdit) {

                Object[] ids = dimMemberInfos.stream().map(v -> v.getId()).collect(Collectors.toList()).toArray();
                // A multi picker gets every resolved id.
                getModel().setValue(key.toLowerCase(), ids);
                getView().updateView(key.toLowerCase());

            } else if (c instanceof BasedataEdit) {

                // A single picker gets only the first resolved member, and only if its lower-cased
                // key is a property of the entity type.
                DimMemberInfo dimMemberInfo = dimMemberInfos.size() > 0 ? dimMemberInfos.get(0) : null;
                if (Objects.nonNull(dimMemberInfo) && props.containsKey(key.toLowerCase())) {
                    getModel().setValue(key.toLowerCase(), dimMemberInfo.getId());
                    getView().updateView(key.toLowerCase());
                }

            }

        }

    }

    // 获取所有维度信息
    private Map<String, Map<String, String>> getAllDimMap() {
        // Throws when makeUpF7Area has not cached the map, so every caller depends on that setup
        // having run first.
        String allStr = getView().getPageCache().get(ALL_DIM_MAP_CACHE);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(allStr)) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin"));
        }
        Map<String, Map<String, String>> allDimMap = SerializationUtils.deSerializeFromBase64(allStr);
        return allDimMap;
    }

    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();

        // Only the "getF7Member" command is handled; any other operation is ignored.
        if (kd.bos.dataentity.utils.StringUtils.equals("getF7Member", operation)) {

            if (!checkDatasetDto(false)) return;
            String isDimensionCache = getPageCache().get(ISDIMENSIONCACHE);

            // If afterCreateNewData never cached the flag, no reply is sent.
            if (Objects.nonNull(isDimensionCache)) {
                Boolean isDimension = Boolean.parseBoolean(isDimensionCache);
                if (isDimension) {
                    // 获取其他维度信息
                    Map<String, List<Map<String, String>>> members = getMembers();
                    if (Objects.isNull(members)) return;
                    // 赋值扩展
                    setExtendToMembers(members);
                    // 发送给主页面
                    sendMsgToMain(members);
                } else {
                    // 非维度
                    sendNoDimensionMsgToMain();
                }
            }
        }
    }

    private void setExtendToMembers(Map<String, List<Map<String, String>>> members) {
        String textNumbersCache = getPageCache().get(TEXTNUMBERSCACHE);
        if (Objects.nonNull(textNumbersCache)) {
            Set<String> textNumbers = SerializationUtils.fromJsonString(textNumbersCache, Set.class);
            Map<String, String> textInfos = Maps.newHashMapWithExpectedSize(textNumbers.size());
            // Each cached text number is sent, with null for empty fields, so the receiver sees
            // every variable even when it is blank.
            for (String textNumber : textNumbers) {
                String value = (String) getModel().getValue(textNumber);
                if (StringUtils.isNotEmpty(value)) {
                    textInfos.put(textNumber, value);
                    continue;
                }
                textInfos.put(textNumber, null);
            }
            // When no text editors exist, the map stays empty and no "extend" key is added.
            if (textInfos.size() > 0) {
                List<Map<String, String>> newList = Lists.newArrayListWithExpectedSize(1);
                newList.add(textInfos);
                members.put("extend", newList);
            }
        }
    }

    private void sendNoDimensionMsgToMain() {
        String textNumbersCache = getPageCache().get(TEXTNUMBERSCACHE);
        if (Objects.nonNull(textNumbersCache)) {
            Set<String> textNumbers = SerializationUtils.fromJsonString(textNumbersCache, Set.class);
            // Built the same way as in setExtendToMembers, but sent alone under the
            // "gettextnumbers" operation.
            Map<String, String> textInfos = Maps.newHashMapWithExpectedSize(textNumbers.size());
            for (String textNumber : textNumbers) {
                String value = (String) getModel().getValue(textNumber);
                if (StringUtils.isNotEmpty(value)) {
                    textInfos.put(textNumber, value);
                    continue;
                }
                textInfos.put(textNumber, null);
            }
            // In the CM context the reply goes to the CM pivot page, otherwise to the FAR pivot
            // page.
            String receiver = isCM() ? "bcm_far_pivot" : "far_pivot";
            CommandParam commandParam = new CommandParam("far_pivot_f7", receiver, "gettextnumbers", new Object[]{textInfos});
            sendMsg(getView(), commandParam);
        }
    }

    private void sendMsgToMain(Object params) {
        String receiver = isCM() ? "bcm_far_pivot" : "far_pivot";
        // The member map is wrapped as the only element of the parameter array.
        CommandParam commandParam = new CommandParam("far_pivot_f7", receiver, "getF7Member", new Object[]{params});
        sendMsg(getView(), commandParam);
    }


    // 排序: 固定的简称在前，其余按模型维度顺序
    private List<String> sortShortNumber(List<String> sourceList) {
        // Short numbers are compared in upper case with the English locale, so "fy" and "FY"
        // match; the result is upper case too.
        if (Objects.isNull(sourceList) || sourceList.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> newSoure = sourceList.stream().map(v -> v.toUpperCase(Locale.ENGLISH)).collect(Collectors.toList());
        try {
            DatasetDto dataSetDto = getDataSetDto();
            // Without a dataset no pickers are ordered, so the panel gets no dimensions.
            if (dataSetDto == null) return new ArrayList<>();
            DisModelTypeEnum modelTypeEnum = DisModelTypeEnum
                    .getModelType(dataSetDto.getDataSrcType(),
                            dataSetDto.getDataSrcId());
            ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dataSetDto);
            List<String> allDims = modelStrategyEx.getDim().getDimList().stream().map(v -> v.getShortNumber().toUpperCase(Locale.ENGLISH)).collect(Collectors.toList());

            List<String> fixedSort = Lists.newArrayList("S", "FY", "P", "C", "E", "BP", "AT");

            // cm 有优先权
            if (isCM() && isJXSchemeExtendAnalysis()) return fixedSort;
            // FAR datasets on an EB model keep the model's own dimension order.
            if (isFAR() && DisModelTypeEnum.EB.getType().equals(modelTypeEnum.getType())) {
                return allDims.stream().filter(v -> newSoure.contains(v)).collect(Collectors.toList());
            }
            // Otherwise the fixed short numbers come first, followed by the model's other
            // dimensions in model order, limited to those in the source. Example: source
            // ["e","acc","fy"] and model dims [ACC, E, FY, S] give [FY, E, ACC].
            allDims.removeAll(fixedSort);
            fixedSort.addAll(allDims);
            return fixedSort.stream().filter(v -> newSoure.contains(v)).collect(Collectors.toList());
        } catch (Exception e) {
            // On failure the message is shown as a tip and the upper-cased source is returned
            // unsorted, so the panel is still built.
            getView().showTipNotification(e.getMessage());
            return newSoure;
        }
    }


    private List<DimMemberInfo> buildDimMembers(String dimNumber, List<Map<String, String>> members) {
        List<DimMemberInfo> dimMemberInfos = new ArrayList<>(members.size());

        // Members are looked up through the dataset's model strategy by dimension number and
        // member number.
        DimMemberAdapter dimMemberHelper = PivotModelStrategyEx.getPivotModelStrategyEx(getDataSetDto()).getDimMember();
        for (Map<String, String> member : members) {
            String number = member.get("number");
            DimMemberInfo mv = dimMemberHelper.findMemberByNumber(dimNumber, number);
            // Numbers without a match are dropped, so the result can be shorter than the input and
            // the ids come from the model, not from the cached maps.
            if (mv != null) {
                dimMemberInfos.add(mv);
            }
        }
        return dimMemberInfos;
    }


}
