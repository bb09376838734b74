/*
 * Form plugin behind a dataset edit page: it loads the stored dataset DTO into the page cache and
 * fills the group, order, top, ascending and column-dimension fields, the calculated-column and
 * join entry grids, and a dynamic parameter panel for $cur/$curs variables. The query button
 * rebuilds a DTO from the form, writes the panel values into the expression and the column
 * filters, runs the query and pushes headers and rows to a custom front-end control. Save first
 * asks that control for the edited column names; the reply arrives in customEvent, which validates
 * and persists. State is shared through page-cache keys (DTO, original columns, dimension maps, F7
 * map, cur/curs lists), so getDatasetDto and getColumnMap must have filled them before the F7
 * hooks and buildParams can use them.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DefinedImpSourceEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;

import org.apache.commons.collections.CollectionUtils;

public class DatasetManagePlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * Key of the combo that selects the column dimension; MEMBER_NUM holds that dimension's chosen
     * members as a JSON array of member numbers.
     */
    private static final String DIM_NUM = "dimnum";
    private static final String MEMBER_NUM = "membernum";
    private static final String GROUP = "group";
    private static final String ORDER = "order";
    private static final String TOP = "top";
    private static final String ASC = "asc";
    /**
     * Page-cache key for the JSON text of the dataset's original columns, filled once by
     * getOriColumns and reused afterwards.
     */
    private static final String CACHE_COLUMNS = "cache_columns";
    private static final String CALCULATE_ENTRY_ENTITY = "calculateentryentity";
    /**
     * Key handed to ElementHelper.addBaseEditElement together with the page cache; buildParams
     * reads the serialized map under it and returns early, leaving the expression untouched, when
     * the key is absent or the map is empty.
     */
    protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    private static final String JOIN_ENTRY_ENTITY = "joinentryentity";
    private static final String CALCULATE_NUMBER = "calnumber";
    private static final String CALCULATE_NAME = "calname";
    private static final String CALCULATE_EXPRESSION = "calexpression";
    private static final String JOIN_NUMBER = "joinnumber";
    private static final String JOIN_SOURCE = "joinsource";
    private static final String JOIN_FIELD = "joinfield";
    /**
     * Join-row field that shows the selected fields' display names; JOIN_SELECT_FIELDS_NUM holds
     * the matching field numbers, and both are comma-joined in the same order.
     */
    private static final String JOIN_SELECT_FIELDS = "joinselectfields";
    private static final String JOIN_SELECT_FIELDS_NUM = "selectfields";

    private static final String PARAM_PANEL = "parampanel";

    /**
     * Page-cache key that getColumnMap checks first for an already serialized
     * short-number-to-dimension map.
     */
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";
    /**
     * Page-cache key for the serialized map from lower-case dimension number to dimension id,
     * written by getDimMap and read by beforeF7Select and onGetControl.
     */
    private static final String DIM_F7_MAP = "dimf7map";

    /**
     * Page-cache key for the JSON form of the dataset DTO; every getDatasetDto call after the
     * first one parses a fresh copy from it.
     */
    private static final String DTO_CACHE = "dto_cache";

    /**
     * Prefix of the join dialog's close-callback action id; the row index is added after an
     * underscore so that closedCallBack can find the row again.
     */
    private static final String JOIN_CLOSE = "joinclose";
    private static final String SELECT_MEMBER_CLOSE = "selectMemberClose";

    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_QUERY = "btn_query";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TOOL_BARAP1 = "toolbarap1";
    /**
     * The two custom controls have separate roles: CUSTOM_CONTROL_AP talks to the expression
     * editor, and CUSTOM_DATA_CONTROL_AP handles the data preview and the column-name exchange
     * during save.
     */
    private static final String CUSTOM_CONTROL_AP = "customcontrolap";
    private static final String CUSTOM_DATA_CONTROL_AP = "datacustomcontrolap";

    private static final String SHOW_SETTING_AP = "flexpanelap3";
    private static final String SHOW_JOIN_AP = "advconap1";

    /**
     * Page-cache keys for JSON lists of short numbers that take a single $cur value ("=" filter)
     * or a $curs set ("in" filter).
     */
    private static final String CUR_TEXT = "cur_text";
    private static final String CURS_TEXT = "curs_text";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the expression, join-fields and member fields open dialogs or editors; item
        // clicks from both toolbars reach itemClick.
        super.registerListener(e);
        this.addClickListeners(CALCULATE_EXPRESSION, JOIN_SELECT_FIELDS, MEMBER_NUM);
        this.addItemClickListeners(TOOL_BARAP,TOOL_BARAP1);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String key = evt.getItemKey();
        // Save does not persist here: it asks the data control for its current columns, and the
        // control answers with EVENT_MANAGE_GETCOLUMN, which customEvent turns into editDatset.
        // Query runs showResults right away.
        switch (key) {
            case BTN_SAVE:
                if (!checkPerm()) {
                    getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DatasetSingleEditPlugin_1", "epm-far-formplugin", new Object[0]));
                    return;
                }
                sendToCustom(null, AnalysisDesignConstants.PropsDataType.DATA_MANAGE_GETCOLUMN.toString(),CUSTOM_DATA_CONTROL_AP);
                break;
            case BTN_QUERY:
                showResults();
                break;
            default:
                //默认不做操作
        }
    }

    /**
     * Reads the "dataset" custom parameter of the show parameter as a string; only the exact value
     * "true" denies saving, and any other value allows it.
     */
    private boolean checkPerm() {
        String isReadOnly = (String) getFormCustomParam(getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        }

        return true;
    }

    /**
     * 将参数面板的取值回填到数据集表达式和列过滤条件
     * @param dto
     */
    private void buildParams(DatasetDto dto){

        // These lists are placed in the cache by buildParamPanel or addParam; columnsParamHandler
        // returns at once when both are blank.
        String curText = getPageCache().get(CUR_TEXT);
        String cursText = getPageCache().get(CURS_TEXT);

        //columns
        columnsParamHandler(dto,curText,cursText);

        // The map under this key comes from the dimension base-edit elements added by
        // buildDimPanel; for data sources without such elements the method stops after the column
        // filters are applied.
        String s = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        if(null == s){
            return;
        }

        // The map is only checked for presence here; the short-to-full dimension numbers used
        // below come from numberMap, which is built from the model strategy.
        Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(s);
        if(dimensionNumberMap==null || dimensionNumberMap.isEmpty() ){
            return;
        }

        //获取模板类型
        DisModelTypeEnum typeEnum = DisModelTypeEnum.getModelType(dto.getDataSrcType(),dto.getDataSrcId());

        String expression = dto.getExpression();

        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        ModelStrategyEx strategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType());
        // Maps each dimension's short number to its full number; when two dimensions share a short
        // number, the first one wins.
        Map<String,String>  numberMap = strategyEx.getDim().getDimList().stream()
                .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber,(k1, k2)->k1));

        // The expression is a comma-separated token list. A token without '.' is copied as it is;
        // otherwise it splits at the first dot only, so "A.B.C" gives shortNumber "A" and member
        // "B.C".
        String[] split = expression.split(",");
        StringBuilder sb = new StringBuilder();
        for(String ex : split){
            if(!ex.contains(".")){
                sb.append(ex).append(",");
            }else{
                String[] dimAndMembers = ex.split("\\." , 2);

                //列维编码
                String shortNumber = dimAndMembers[0];
                String dimNumber = numberMap.get(shortNumber);

                String member = dimAndMembers[1];
                // 替换$
                if(DatasetSpecialVarHelper.isContainCurVar(member) && !"$curs".equalsIgnoreCase(member)){
                    Object dyn = getModel().getValue(dimNumber);
                    String mN = null;
                    if (dyn != null) {
                        mN = ((DynamicObject) dyn).getString("number");
                    }
                    String buildStr = DatasetUtil.replaceCurOffsetAndRange(dto.getDataSrcId(), typeEnum.getType(),
                            shortNumber, member, mN,
                            dto.getEbDataset(),true);
                    sb.append(shortNumber).append(".").append(buildStr).append(",");
                }else{
                    //数据集表达式编码兼容{}版本
                    member = member.replaceAll("^\\{|\\}$","");
                    if("$Curs".equals(member)){
                        sb.append(shortNumber).append(".");
                        // For $Curs the panel field is a multi-select base-data field, so its
                        // value is treated as a DynamicObjectCollection of selected rows.
                        Object dyn = getModel().getValue(dimNumber);
                        Set<String> curs = Sets.newHashSetWithExpectedSize(16);
                        // With nothing selected, the dimension's default values are used: a
                        // default whose range equals RangeEnum.VALUE_10 adds its own number, and
                        // any other range is expanded through the BCM service into member numbers
                        // for that range. If the defaults produce no member at all, a
                        // KDBizException is thrown.
                        if (((DynamicObjectCollection) dyn).size() == 0) {
                            DimDefaultValueVo defaultValue = DimDefaultValueHelper.getDefaultValue(shortNumber, dto.getDataSrcId(), typeEnum, dto.getEbDataset());
                            List<DimMemberInfo> defaultCurs = defaultValue.getDefaultCurs();
                            defaultCurs.forEach(t->{
                                if(t.getRange() == RangeEnum.VALUE_10.getValue()) {
                                    curs.add(t.getNumber());
                                }else{
                                    String modelNumber = BCMDimensionHelper.findModelNumberById(dto.getDataSrcId());
                                    Set<String> result = BCMMsServiceHelper.batchGetMemberNumbers(modelNumber, dimNumber, t.getNumber(), RangeEnum.getRangeByVal(t.getRange()));
                                    curs.addAll(result);
                                }
                            });
                            if (curs.isEmpty()) {
                                throw new KDBizException(ResManager.loadKDString("", "", "", new Object[0]));
                            }
                            // Members are joined with ';' inside braces in HashSet order, so
                            // defaults M1 and M2 give "A.{M1;M2}" (order not fixed).
                            sb.append("{").append(Joiner.on(";").join(curs)).append("}");
                        } else {
                            // Each selected row carries the member under "fbasedataid", and its
                            // number goes into the set; duplicates collapse.
                            for (DynamicObject dy : (DynamicObjectCollection) dyn) {
                                DynamicObject memberInfo = dy.getDynamicObject("fbasedataid");
                                String memberValue = memberInfo.getString("number");
                                curs.add(memberValue);
                            }
                            sb.append("{").append(Joiner.on(";").join(curs)).append("}");
                        }
                        sb.append(",");
                    }else{
                        sb.append(ex).append(",");
                    }
                }
            }
        }

        // Drops the trailing comma. Tokens "X" and "A.$Curs" with M1 selected become "X,A.{M1}";
        // an empty expression becomes "" because its single empty token adds only ",".
        dto.setExpression(sb.substring(0, sb.length() -1));
    }

    /**
     * Used for non-model sources, whose parameters apply to columns in the JSON data instead of
     * the expression. The data is parsed into DatasetDataVo, each column is checked against both
     * lists, and the result is serialized back into the DTO.
     */
    private void columnsParamHandler(DatasetDto dto, String curText, String cursText){

        if(StringUtils.isBlank(curText) && StringUtils.isBlank(cursText)){
            return;
        }

        List<String> curList = Lists.newArrayListWithExpectedSize(16);
        List<String> cursList =  Lists.newArrayListWithExpectedSize(16);

        if(!StringUtils.isBlank(curText)){
            curList.addAll(SerializationUtils.fromJsonString(curText, List.class));
        }
        if(!StringUtils.isBlank(cursText)){
            cursList.addAll(SerializationUtils.fromJsonString(cursText,List.class));
        }

        String data = dto.getData();
        if(StringUtils.isBlank(data)){
            return;
        }
        DatasetDataVo vo = JSON.parseObject(data,new TypeReference<DatasetDataVo>() {}, new Feature[0]);
        for(DatasetPropertyVo column : vo.getColumns()){
            String number = column.getNumber();
            // setFilterVo replaces the column's filters, so a column listed in both cur and curs
            // ends up with only the curs "in" filter from the second call.
            setFilterVo(curList,column,number,true);
            setFilterVo(cursList,column,number,false);
        }
        dto.setData(JSON.toJSONString(vo));
    }

    /**
     * Does nothing when the column isn't in the list or its panel text field (keyed by the column
     * number) is null or blank. Otherwise it replaces every existing filter on the column with one
     * filter: "=" for cur and "in" for curs, with the raw text as value.
     */
    private void setFilterVo(List<String> paramList, DatasetPropertyVo column, String number,boolean isCur){

        if(!paramList.contains(number)){
            return;
        }
        Object value = getValue(number);
        if(Objects.isNull(value) || StringUtils.isBlank(value.toString())){
            return;
        }
        String qcp = isCur ? "=" : "in";
        DatasetFilterVo filterVo = new DatasetFilterVo(qcp,value.toString());
        column.setFilters(Lists.newArrayList(filterVo));
    }

    /**
     * buildDatasetDto runs the full form validation and may throw before any query. When the
     * result is empty, only the header preview from sendToCustomInit is sent.
     */
    private void showResults() {
        DatasetDto dto = buildDatasetDto();
        buildParams(dto);
        Object result = DatasetUtil.getResult(dto);
        Map<String, Object> sendData = Maps.newHashMapWithExpectedSize(3);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) result;
        if (CollectionUtils.isEmpty(dataList)){
            sendToCustomInit(dto);
            return;
        }
        Map<String, Pair<String,String>> numberMap = getColumnHeaderMap(dto);
        List<Map<String, Object>> columnsByExpression = DatasetUtil.getColumnsByExpression(dto);
        // 获取列表头
        Map<String, String> nameMap = columnsByExpression.stream().collect(Collectors.toMap(map -> {
            String number = map.get("number").toString();
            if(number.contains("=")){
                return number.split("=")[1].replace("'","");
            }
            return number;
        }, map -> map.get("name").toString(), (k1, k2) -> k1));
        boolean hasSpecialHeader = false;
        List<DatasetCalculateVo> calculateVos = dto.getManageVo().getCalculateVos();
        Set<String> calculateNumbers = Sets.newHashSetWithExpectedSize(16);
        calculateVos.forEach(t->calculateNumbers.add(t.getNumber()));
        // Column order and the header set follow the key order of the first result row; later rows
        // are read by these keys, and a missing key gives null.
        List<Map<String,Object>> columnHeader = Lists.newArrayListWithExpectedSize(dataList.get(0).size());
        for (String s : dataList.get(0).keySet()) {
            Map<String, Object> header = Maps.newHashMapWithExpectedSize(2);
            header.put("name", nameMap.get(s));
            header.put("number", s);
            // Columns used as join keys get showName and entityName from getColumnHeaderMap, and
            // the flag tells the front end that special headers are present.
            if(numberMap.containsKey(s)){
                hasSpecialHeader = true;
                Pair<String, String> pair = numberMap.get(s);
                header.put("showName",pair.p1);
                header.put("entityName",pair.p2);
            }
            
            // Calculated columns are sent as not editable, so only base and join columns can be
            // renamed in the preview.
            if(calculateNumbers.contains(s)){
                header.put("canEdit","false");
            }else{
                header.put("canEdit","true");
            }
            
            columnHeader.add(header);
        }
        List<List<Object>> data = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> map : dataList) {
            List<Object> returnData = Lists.newArrayListWithExpectedSize(map.size());
            for (Map<String, Object> stringMap : columnHeader) {
                Object o = stringMap.get("number");
                if (Objects.isNull(o)) {
                    returnData.add(null);
                    continue;
                }
                Object value = map.get(o.toString());
                if (Objects.isNull(value)) {
                    returnData.add(null);
                    continue;
                }
                // Values are sent as strings, and nulls stay null so that each row's cells still
                // line up with columnHeader.
                returnData.add(value.toString());
            }
            data.add(returnData);
        }
        sendData.put("data", data);
        sendData.put("hasSpecialHeader", hasSpecialHeader);
        sendData.put("columnHeader", columnHeader);
        sendToCustom(sendData, AnalysisDesignConstants.PropsDataType.DATA_MANAGE_PREVIEW.toString(),CUSTOM_DATA_CONTROL_AP);
    }

    /**
     * Builds number→current name for every output column (base columns, then join fields as
     * "entity.field", then calculated columns) and throws on any duplicate number. editDatset uses
     * it to tell which names the user changed.
     */
    private Map<String, String> getFinalColumns() {
        Map<String, String> finalColumns = getBaseColmuns();
        List<DatasetJoinVo> joinVoList = this.getEntityList(true);
        for (DatasetJoinVo joinVo : joinVoList) {
            if (StringUtils.isBlank(joinVo.getEntityName())) {
                continue;
            }
            Map<String, IDataEntityProperty> allFields = this.getAllFields(joinVo.getEntityName());
            // Selected fields that the join entity does not declare are skipped silently, and the
            // name used is the field's display name in the current locale.
            for (String selectField : joinVo.getSelectFields()) {
                if (allFields.containsKey(selectField)) {
                    String column = joinVo.getEntityName() + "." + selectField;
                    String name = allFields.get(selectField).getDisplayName().getLocaleValue();
                    if(finalColumns.containsKey(column)){
                        throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“，名称为“%2$s”的编码存在重复，请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),column,name));
                    }
                    finalColumns.put(column, name);
                }
            }
        }

        List<DatasetCalculateVo> calculateList = this.getEntityList(false);
        for (DatasetCalculateVo vo : calculateList) {
            if (StringUtils.isBlank(vo.getNumber())) {
                continue;
            }
            String column = vo.getNumber();
            String name = vo.getName().toString();
            if(finalColumns.containsKey(column)){
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“，名称为“%2$s”的编码存在重复，请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),column,name));
            }
            finalColumns.put(vo.getNumber(), vo.getName().toString());
        }
        return finalColumns;
    }

    /**
     * Starts from the original columns plus what DatasetUtil.addTransformRow adds for the chosen
     * column dimension and members. getOriColumns parses a new list from the cache on each call,
     * so additions here never reach the cached text.
     */
    private Map<String, String> getBaseColmuns() {
        Map<String, String> finalColumns = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
        String dimNum = (String) getModel().getValue(DIM_NUM);
        String memNum = (String) getModel().getValue(MEMBER_NUM);
        DatasetUtil.addTransformRow(dimNum, memNum, getDatasetDto().getDataSrcId(), oriColumns, Collections.emptyMap(),getDatasetDto().getEbDataset());
        Map<String, String> groupMap = getGroupMap(getModel().getValue(GROUP));
        for (Map<String, Object> oriColumn : oriColumns) {
            String number = oriColumn.get("number").toString();
            // Measure columns are always kept, keyed by the text after '=' when present, as in
            // showResults. Other columns are all kept when there is no grouping; otherwise they
            // are kept only when their number or their "source" is a grouped number.
            if (FidmDataTypeEnum.getMeasureList().contains(oriColumn.get("type").toString())) {
                if(number.contains("=")){
                    finalColumns.put(number.split("=")[1].replace("'",""),oriColumn.get("name").toString());
                }else{
                    finalColumns.put(number, oriColumn.get("name").toString());
                }
            } else {
                if (groupMap.isEmpty()) {
                    finalColumns.put(number, oriColumn.get("name").toString());
                } else {
                    if (groupMap.containsKey(number)) {
                        finalColumns.put(number, oriColumn.get("name").toString());
                        continue;
                    }
                    Object source = oriColumn.get("source");
                    if (Objects.nonNull(source) && groupMap.containsKey(source.toString())) {
                        finalColumns.put(number, oriColumn.get("name").toString());
                    }
                }
            }

        }

        return finalColumns;
    }

    /**
     * The element type is unchecked: isJoin true yields DatasetJoinVo rows and false yields
     * DatasetCalculateVo rows, and callers must declare T to match. An empty grid returns an
     * immutable empty list.
     */
    private <T> List<T> getEntityList(boolean isJoin) {
        String entity = CALCULATE_ENTRY_ENTITY;
        if (isJoin) {
            entity = JOIN_ENTRY_ENTITY;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entity);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        if (Objects.isNull(dataEntitys) || dataEntitys.length == 0) {
            return Collections.emptyList();
        }
        List<T> returnList = Lists.newArrayListWithExpectedSize(dataEntitys.length);
        for (DynamicObject dy : dataEntitys) {
            if (isJoin) {
                returnList.add((T) DatasetUtil.getJoinVo(dy));
            } else {
                returnList.add((T) DatasetUtil.getCalculateVo(dy));
            }
        }
        return returnList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MEMBER_NUM:
                this.openSelectPage();
                break;
            case CALCULATE_EXPRESSION:
                this.openCalculatePage();
                break;
            case JOIN_SELECT_FIELDS:
                this.openJoinPage();
                break;
            default:
                //默认不做操作
        }
    }

    /**
     * Requires a column dimension first. The current member numbers are parsed from the JSON array
     * and passed as preselected DimMemberInfo holding only numbers. The multi-member F7 reports
     * back through closedCallBack under SELECT_MEMBER_CLOSE.
     */
    private void openSelectPage() {
        String dimnum = TypeConversionUtil.getStringValue(DIM_NUM, this.getModel());
        if (StringUtils.isBlank(dimnum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择列维字段。", "DatasetSingleEditPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }

        DatasetDto datasetDto = getDatasetDto();
        Long modelId = datasetDto.getDataSrcId();
        //获取选择维度成员的标识
        List<String> memeberNumberList = Lists.newArrayListWithExpectedSize(100);
        // A blank member value leaves the list empty, so the F7 opens with no preselection.
        if(!StringUtils.isEmpty(TypeConversionUtil.getStringValue(MEMBER_NUM, this.getModel()))){
            memeberNumberList = JSON.parseArray(TypeConversionUtil.getStringValue(MEMBER_NUM, this.getModel()), String.class);
        }

        List<DimMemberInfo> selectedMembers = new ArrayList<>(memeberNumberList.size());
        for (String number : memeberNumberList) {
            DimMemberInfo member = new DimMemberInfo();
            member.setNumber(number);
            selectedMembers.add(member);
        }
        String modelTypeEnumStr = DisModelTypeEnum.getModelType(datasetDto.getDataSrcType(), modelId).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelTypeEnumStr);
        DimensionInfo dim = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(),
                dimnum);
        // The dimension is looked up by its number among the model's dimensions, using the same
        // strategy type that getModelType derives from the source type and id.
        modelStrategyEx.getDimensionF7().createMultiMemberF7(getView(), dim, SELECT_MEMBER_CLOSE, this.getPluginName(),selectedMembers,"",true,true);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        // The expression editor returns edited text together with the row index sent by
        // openCalculatePage, so the text lands back in the row it came from.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_CALCULATE_EXPRESSION.toString()) && Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONObject result = jsonObject.getJSONObject("result");
            this.getModel().setValue(CALCULATE_EXPRESSION, result.getString("data"), result.getIntValue("index"));
        }
        // Validation request from the editor: non-breaking spaces are removed, measures are passed
        // as their own set and taken out of the plain-column set, and any exception from
        // checkExpression is reported as false instead of being raised.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_CALCULATE_EXPRESSION_CEHCK.toString())) {
            boolean checkResult = true;
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONObject result = jsonObject.getJSONObject("result");
            // 替换特殊字符 ，去除空格
            String expression = result.getString("data").replace("\u00A0", "");
            Set<String> columns = Sets.newHashSet(this.getBaseColmuns().keySet());
            Set<String> measureSet = getMeasureList().stream().map(t -> t.get("number")).collect(Collectors.toSet());
            // 移除所有度量字段
            columns.removeAll(measureSet);
            try {
                DatasetMutilExpressionHelper.checkExpression(expression, columns, measureSet);
            } catch (Exception e) {
                checkResult = false;
            }
            this.sendToCustom(checkResult, AnalysisDesignConstants.PropsDataType.DATA_CALCULATE_EXPRESSION_CHECK.toString(),CUSTOM_CONTROL_AP);
        }
        // Reply to the save button's column request; a validation KDBizException from editDatset
        // stops the flow before the success tip is shown.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MANAGE_GETCOLUMN.toString())) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // 保存数据集
            this.editDatset(jsonObject);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds and validates the DTO, then compares each column name returned by the data control
     * with the current name from getFinalColumns. Only changed names become DatasetRenameVo
     * entries: column "c" with current name "Amount" returned as "Total" gets one entry, and an
     * unchanged name gets none.
     */
    private void editDatset(JSONObject jsonObject) {
        DatasetDto dto = this.buildDatasetDto();
        if(Objects.nonNull(jsonObject)){
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            Map<String, String> renameMap = getFinalColumns();
            List<DatasetRenameVo> renameVos = Lists.newArrayListWithExpectedSize(16);
            for (Object o : jsonArray) {
                JSONObject res = (JSONObject)o;
                String number = res.getString("number");
                String name = res.getString("name");
                //名称有变化时才重命名
                if(!Objects.equals(name, renameMap.get(number))){
                    DatasetRenameVo datasetRenameVo = new DatasetRenameVo();
                    datasetRenameVo.setNumber(number);
                    datasetRenameVo.setName(new LocaleString(name));
                    renameVos.add(datasetRenameVo);
                }
            }

            dto.getManageVo().setRenameVos(renameVos);
        }
        DatasetServiceHelper.editDataset(dto, this.getModel());
    }

    /**
     * Sends the selected row's expression, the usable measures and the row index to the expression
     * control; nothing opens unless at least one row is selected.
     */
    private void openCalculatePage() {
        int rowKey = this.getAndCheckSelectRow(CALCULATE_ENTRY_ENTITY);
        if (rowKey < 0) {
            return;
        }
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("result", this.getModel().getValue(CALCULATE_EXPRESSION, rowKey));
        data.put("column", this.getMeasureList());
        data.put("index", rowKey);
        this.sendToCustom(data, AnalysisDesignConstants.PropsDataType.DATA_CALCULATE_EXPRESSION.toString(),CUSTOM_CONTROL_AP);
    }

    /**
     * Wraps the payload with its dataType and the current time under "t", so two payloads with
     * identical data still differ from each other.
     */
    private void sendToCustom(Object data, String dataType, String customControl) {
        CustomControl custom = (CustomControl) this.getView().getControl(customControl);
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("data", data);
        dataObj.put("t", TimeServiceHelper.now());
        custom.setData(dataObj);
    }

    /**
     * Measures are the chosen column-dimension members when there are any; otherwise they are the
     * measure-typed original columns. Each entry is a map with "number" and "name".
     */
    private List<Map<String, String>> getMeasureList() {
        DatasetDto dto = this.getDatasetDto();
        String dimNum = Objects.nonNull(this.getModel().getValue(DIM_NUM)) ? this.getModel().getValue(DIM_NUM).toString() : "";
        String memberNum = Objects.nonNull(this.getModel().getValue(MEMBER_NUM)) ? this.getModel().getValue(MEMBER_NUM).toString() : "";
        List<Map<String, String>> measureList = Lists.newArrayListWithExpectedSize(16);
        if (StringUtils.isNotEmpty(memberNum)) {
            List<String> memberNumList = SerializationUtils.fromJsonString(memberNum, List.class);
            // A non-empty EB dataset means the members are looked up in the EB model by its
            // "shownumber" with RangeEnum.VALUE_10, and the first match names the member;
            // otherwise BCM is used and NotFoundTreeNode results are skipped. Members that are not
            // found are left out.
            if (StringUtils.isNotEmpty(dto.getEbDataset())) {
                DynamicObject model = EbServiceHelper.getModel(dto.getDataSrcId());
                for (String member : memberNumList) {
                    List<EbMember> memberList = EbServiceHelper.getMember(model.getString("shownumber"), dto.getEbDataset(), dimNum, member, RangeEnum.VALUE_10);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                        measureMap.put("number", member);
                        measureMap.put("name", memberList.get(0).getName());
                        measureList.add(measureMap);
                    }
                }
            } else {
                String modelNumber = BCMMemberReader.findModelNumberById(dto.getDataSrcId());
                for (String member : memberNumList) {
                    BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(modelNumber,dimNum,member);
                    if (!Objects.equals(BCMMemberTreeNode.NotFoundTreeNode,memberByNumber)) {
                        Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                        measureMap.put("number", member);
                        measureMap.put("name", memberByNumber.getName());
                        measureList.add(measureMap);
                    }
                }
            }
            return measureList;
        }
        List<Map<String, Object>> oriColumns = getOriColumns(dto);
        for (Map<String, Object> oriColumn : oriColumns) {
            String number = oriColumn.get("number").toString();
            String type = oriColumn.get("type").toString();
            if (FidmDataTypeEnum.getMeasureList().contains(type)) {
                Map<String, String> measureMap = Maps.newHashMapWithExpectedSize(2);
                measureMap.put("number", number);
                measureMap.put("name", oriColumn.get("name").toString());
                measureList.add(measureMap);
            }
        }
        return measureList;
    }

    private void initOnCombo() {
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(3);
        // The join-field options are fixed: match on id, number or name of the joined entity.
        items.add(new ComboItem(new LocaleString("ID"), "id"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin", new Object[0])), "number"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin", new Object[0])), "name"));
        ComboEdit fieldComboEdit = (ComboEdit) this.getControl(JOIN_FIELD);
        fieldComboEdit.setComboItems(items);
    }

    private void initSourceCombo() {
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_SOURCE);
        // One option per registered import source, with the map key as the stored value and the
        // source name as the label.
        Map<String, DefinedImpSourceEnum> allSource = DefinedImpSourceEnum.getAllSource();
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(allSource.size());
        for (Map.Entry<String, DefinedImpSourceEnum> entry : allSource.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue().getName()), entry.getKey()));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * Warns unless exactly one row is selected, then returns the first selected row, or -1 when
     * no row is selected.
     */
    private int getAndCheckSelectRow(String entity) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        }
        return selectedRows.length == 0 ? -1 : selectedRows[0];
    }

    /**
     * A row must be selected and must already have a source, since the dialog lists that source's
     * fields. Closing the dialog on row 2 returns with action id "joinclose_2".
     */
    private void openJoinPage() {
        int rowKey = this.getAndCheckSelectRow(JOIN_ENTRY_ENTITY);
        if (rowKey < 0) {
            return;
        }
        Object value = getModel().getValue(JOIN_SOURCE, rowKey);
        if (Objects.isNull(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_join");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(JOIN_SOURCE, getModel().getValue(JOIN_SOURCE, rowKey));
        fsp.setCustomParam(JOIN_SELECT_FIELDS_NUM, getModel().getValue(JOIN_SELECT_FIELDS_NUM, rowKey));
        fsp.setCloseCallBack(new CloseCallBack(this, JOIN_CLOSE + "_" + rowKey));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A dialog closed without data changes nothing, for both the join and the member
        // callbacks.
        if (Objects.isNull(returnData)) {
            return;
        }
        if (actionId.startsWith(JOIN_CLOSE)) {
            // Splitting "joinclose_2" on "_" gives ["joinclose", "2"], so s[1] is the row index.
            // The returned map goes from field number to display name; values and keys come from
            // the same map, so the names and the numbers keep matching order.
            String[] s = actionId.split("_");
            Map<String, String> map = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            getModel().setValue(JOIN_SELECT_FIELDS, String.join(",", map.values()), Integer.parseInt(s[1]));
            getModel().setValue(JOIN_SELECT_FIELDS_NUM, String.join(",", map.keySet()), Integer.parseInt(s[1]));
        }

        if (actionId.equals(SELECT_MEMBER_CLOSE)) {
            this.setMemberNum(evt.getReturnData());

        }
    }

    /**
     * The first call loads the dataset by the "datasetId" custom parameter and caches its JSON.
     * Later calls return a new parsed copy, so changes to the returned DTO are never cached.
     */
    private DatasetDto getDatasetDto() {
        String dtoStr = this.getPageCache().get(DTO_CACHE);
        if (StringUtils.isBlank(dtoStr)) {
            Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");
            DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
            this.getPageCache().put(DTO_CACHE, JSON.toJSONString(dto));
            return dto;
        }
        return JSON.parseObject(dtoStr, new TypeReference<DatasetDto>() {
        }, new Feature[0]);
    }

    /**
     * More than five selected members shows a tip and keeps the old value. Otherwise the numbers
     * are stored as a JSON array, e.g. ["M1","M2"], which openSelectPage and getMeasureList parse
     * later.
     */
    private void setMemberNum(Object returnData) {
        if(ObjectUtils.isEmpty(returnData)){
            return;
        }
        DatasetDto datasetDto = this.getDatasetDto();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(datasetDto.getDataSrcType(), datasetDto.getDataSrcId());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(datasetDto.getDataSrcId(), modelType.getType());
        MutilF7MemberResult mutilF7MemberResult = modelStrategyEx.getDimensionF7().getMutilF7MemberList(this, returnData);
        if(mutilF7MemberResult.getMemberInfos().size()>5){
            this.getView().showTipNotification(ResManager.loadKDString("列维成员最多选择5个。" ,
                    "DatasetSingleEditPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        List<String> memberList = mutilF7MemberResult.getMemberInfos().stream().map(DimMemberInfo::getNumber).collect(Collectors.toList());
        getModel().setValue(MEMBER_NUM, SerializationUtils.toJsonString(memberList));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DatasetDto dto = this.getDatasetDto();
        if(Objects.equals(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(),dto.getDataSrcType())) {
            // Datasets from the CM_TEMPLATE_NEW source type get no settings panel.
            getView().setVisible(false, new String[]{SHOW_SETTING_AP});
        }
        // Builds the dynamic parameter panel first, so its fields exist before the stored values
        // are shown; flexpanelap1 is visible only when a panel was built.
        boolean b = this.buildParamPanel(dto);
        getView().setVisible(b,new String[]{"flexpanelap1"});
        List<Map<String, Object>> columns = getOriColumns(dto);
        Map<String, String> groupMap = getGroupMap(dto.getGroupBy());
        // The combos are built before their values are set because buildComboEdit and
        // buildDimComboEdit clear their fields; setting values first would erase them.
        this.buildComboEdit(GROUP, columns, groupMap.keySet());
        this.buildComboEdit(ORDER, columns, groupMap.keySet());
        this.buildDimComboEdit(dto, columns, groupMap);
        this.getModel().setValue(GROUP, dto.getGroupBy());
        this.getModel().setValue(ORDER, dto.getOrderBy());
        this.getModel().setValue(TOP, dto.getTop());
        this.getModel().setValue(ASC, dto.getAsc());
        this.getModel().setValue(DIM_NUM, dto.getDimNum());
        this.getModel().setValue(MEMBER_NUM, dto.getMemberNum());
        this.initSourceCombo();
        this.initOnCombo();
        this.initCalcalateEntity();
        // The join grid is filled after GROUP and DIM_NUM have their values, because
        // getEffectiveColumns reads both from the model to decide which join rows to keep.
        this.initJoinEntity(columns);

        this.sendToCustomInit(dto);
    }

    /**
     * Sends only headers, without data or canEdit flags, taken from the expression columns via
     * getColumnsByExpression(dto, false). It is used on page open and when a query returns no
     * rows.
     */
    private void sendToCustomInit(DatasetDto dto) {
        List<Map<String, Object>> columns = DatasetUtil.getColumnsByExpression(dto,false);
        Map<String, Object> sendData = Maps.newHashMapWithExpectedSize(2);
        boolean hasSpecialHeader = false;
        Map<String, Pair<String,String>> numberMap = getColumnHeaderMap(dto);
        List<Map<String,Object>> columnHeader = Lists.newArrayListWithExpectedSize(columns.size());
        for (Map<String, Object> column : columns) {
            Map<String, Object> header = Maps.newHashMapWithExpectedSize(2);
            Object name = column.get("name");
            Object number = column.get("number");
            header.put("name", name);
            header.put("number", number);
            if(numberMap.containsKey(number)){
                hasSpecialHeader = true;
                Pair<String, String> pair = numberMap.get(number);
                header.put("showName",pair.p1);
                header.put("entityName",pair.p2);
            }
            columnHeader.add(header);
        }
        sendData.put("columnHeader", columnHeader);
        sendData.put("hasSpecialHeader", hasSpecialHeader);
        this.sendToCustom(sendData,AnalysisDesignConstants.PropsDataType.DATA_MANAGE_PREVIEW.toString(),CUSTOM_DATA_CONTROL_AP);
    }

    /**
     * Maps each join-key column to a Pair of source display names (p1) and entity names (p2). Two
     * joins on column "c" with sources X and Y give p2 "X;Y" and the two names joined the same
     * way; the entity name must be a registered source.
     */
    private static Map<String, Pair<String,String>> getColumnHeaderMap(DatasetDto dto) {
        Map<String, Pair<String, String>> numberMap = Maps.newHashMapWithExpectedSize(16);
        DatasetEntityVo manageVo = dto.getManageVo();
        if(Objects.nonNull(manageVo)){
            List<DatasetJoinVo> joinVos = manageVo.getJoinVos();
            if(CollectionUtils.isNotEmpty(joinVos)){
                Map<String, DefinedImpSourceEnum> allSource = DefinedImpSourceEnum.getAllSource();
                for (DatasetJoinVo joinVo : joinVos) {
                    if(numberMap.containsKey(joinVo.getJoinNumber())){
                        Pair<String, String> pair = numberMap.get(joinVo.getJoinNumber());
                        numberMap.put(joinVo.getJoinNumber(),new Pair(pair.p1 + ";" + allSource.get(joinVo.getEntityName()).getName(),pair.p2 + ";" + joinVo.getEntityName()));
                    }else{
                        numberMap.put(joinVo.getJoinNumber(),new Pair(allSource.get(joinVo.getEntityName()).getName(),joinVo.getEntityName()));
                    }
                }

            }
        }
        return numberMap;
    }

    /**
     * The listed source types, and merge models with a valid extends-model id, have no column
     * dimension, so both fields are hidden.
     */
    private void buildDimComboEdit(DatasetDto dto, List<Map<String, Object>> columns, Map<String, String> groupMap) {
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.COMPONENT.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.CSV.getType().equals(dto.getDataSrcType())
        ) {
            getView().setVisible(false, new String[]{DIM_NUM, MEMBER_NUM});
            return;
        }
        if(DataSrcTypeEnum.MERGE_MODEL.getType().equals(dto.getDataSrcType()) && LongUtil.isvalidLong(dto.getExtendsModelId())){
            getView().setVisible(false, new String[]{DIM_NUM, MEMBER_NUM});
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIM_NUM);
        // With grouping, the grouped fields are the options and the current value is kept; without
        // grouping, the LCD- and LBD-typed columns are offered and the dimension and members are
        // cleared.
        if (!groupMap.isEmpty()) {
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(groupMap.size());
            groupMap.entrySet()
                    .forEach(entry -> items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey())));
            comboEdit.setComboItems(items);
            return;
        } else {
            if (CollectionUtils.isEmpty(columns)) {
                comboEdit.setComboItems(Collections.emptyList());
                return;
            }
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(columns.size());
            for (Map<String, Object> column : columns) {
                String type = column.get("type").toString();
                if(Objects.equals(FidmDataTypeEnum.LCD.type,type) || Objects.equals(FidmDataTypeEnum.LBD.type,type)){
                    String number = column.get("number").toString();
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                }
            }
            comboEdit.setComboItems(items);
            this.clearValue(DIM_NUM, MEMBER_NUM);
        }
    }

    /**
     * Turns the comma-separated group value into full number→name. Each short number is looked up
     * in the column map, and extended fields (tuple p1 key, p2 name) are added under the short
     * number itself. For "A,B", where only A is known as number "N1", the result is {N1: its
     * name}, and B is dropped.
     */
    private Map<String, String> getGroupMap(Object groupStr) {
        if (StringUtils.isBlank(groupStr)) {
            return Collections.emptyMap();
        }
        String[] split = groupStr.toString().split(",");
        Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(split.length);
        Map<String, Map<String, String>> columnMap = this.getColumnMap();
        DatasetDto datasetDto = getDatasetDto();
        Map<String, String> extendMap = Maps.newHashMapWithExpectedSize(16);
        if (LongUtil.isvalidLong(datasetDto.getExtendsModelId())) {
            List<Tuple<String, String, String>> extendTuple = new DatasetDimService().getExtendsFieldstTuple(datasetDto.getDataSrcType(), datasetDto.getDataSrcId(), datasetDto.getExtendsModelId());
            // Collectors.toMap throws IllegalStateException if two extended tuples share the same
            // p1.
            extendMap = extendTuple.stream().collect(Collectors.toMap(tuple -> tuple.p1, tuple -> tuple.p2));
        }
        for (String shortNumber : split) {
            if (columnMap.containsKey(shortNumber)) {
                returnMap.put(columnMap.get(shortNumber).get("number"), columnMap.get(shortNumber).get("name"));
            }
            if (extendMap.containsKey(shortNumber)) {
                returnMap.put(shortNumber, extendMap.get(shortNumber));
            }
        }
        return returnMap;
    }

    /**
     * Lists the columns that can serve as join keys. With grouping, these are the columns whose
     * number or source is grouped; without grouping, every column except the chosen
     * column-dimension column (matched on number or source) and all measures.
     */
    private Map<String, String> getEffectiveColumns(List<Map<String, Object>> columns) {
        Map<String, String> groupMap = getGroupMap(getModel().getValue(GROUP));
        if (!groupMap.isEmpty()) {
            return columns.stream().filter(t -> {
                if (groupMap.containsKey(t.get("number").toString())) {
                    return true;
                }
                if (Objects.nonNull(t.get("source")) && groupMap.containsKey(t.get("source").toString())) {
                    return true;
                }
                return false;
            }).collect(Collectors.toMap(t -> t.get("number").toString(), t -> t.get("name").toString()));
        }
        String dimNum = Objects.nonNull(getModel().getValue(DIM_NUM)) ? getModel().getValue(DIM_NUM).toString() : "";
        Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(columns.size());
        for (Map<String, Object> column : columns) {
            String number = column.get("number").toString();
            String name = column.get("name").toString();
            String source = StringUtils.isNotBlank(column.get("source")) ? column.get("source").toString() : "";
            String type = column.get("type").toString();
            // Evaluated as (dimension chosen and matching) OR measure, so measure columns are
            // excluded even when no dimension is chosen.
            if (StringUtils.isNotBlank(dimNum) && (dimNum.equals(number) || dimNum.equals(source)) || FidmDataTypeEnum.getMeasureList().contains(type)) {
                continue;
            }
            returnMap.put(number, name);
        }
        return returnMap;
    }

    /**
     * After the first call the DTO argument is ignored and the cached columns are returned, so
     * this reflects the dataset as first loaded.
     */
    private List<Map<String, Object>> getOriColumns(DatasetDto dto) {
        String s = this.getPageCache().get(CACHE_COLUMNS);
        if (StringUtils.isNotEmpty(s)) {
            return JSON.parseObject(s, new TypeReference<List<Map<String, Object>>>() {
            }, new Feature[0]);
        } else {
            List<Map<String, Object>> columns = DatasetUtil.getColumnsByExpression(dto,true);
            this.getPageCache().put(CACHE_COLUMNS, JSON.toJSONString(columns));
            return columns;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The F7 field's key is the dimension number, matched against the lower-case keys that
        // getDimMap stores; without a cached map no filter is applied.
        final String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        final Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIM_F7_MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        DatasetDto datasetDto = this.getDatasetDto();
        Long modelId = datasetDto.getDataSrcId();

        // Limits member selection to the dataset's model and that dimension, and additionally
        // hides the listed relative year or period members for the year and period dimensions.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic-panel controls are rebuilt on each lookup from the page definition saved by
        // buildParamPanel; keys that are not on that page are left to the default handling.
        if (this.getPage(this.getView()) == null) {
            return;
        }
        Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        // Text parameters get a plain TextEdit bound to this model and view, with this plugin as
        // click listener.
        if (TextEditElement.class.isAssignableFrom(element.getClass())) {
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
            return;
        }
        final Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIM_F7_MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        // Only keys with a valid dimension id in the F7 map get a member F7; others receive no
        // control here.
        final Long dimId = f7DimMap.get(e.getKey());
        if (!LongUtil.isvalidLong(dimId)) {
            return;
        }
        DatasetDto dto = this.getDatasetDto();
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        Long modelId = dto.getDataSrcId();

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType.getType());
        String ebDataset = dto.getEbDataset();

        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(),
                dimId);
        BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo,
                e.getKey(), null, false, ebDataset);

        e.setControl(f7);

        // The control set just above is replaced for multi and single base-edit elements. The
        // multi F7 starts from the field's current selection, or from an empty collection when the
        // value is null.
        if (element instanceof MultiBaseEditElement) {
            DynamicObjectCollection selected = Objects.isNull(getModel().getValue(e.getKey())) ?
                    new DynamicObjectCollection() : (DynamicObjectCollection) getModel().getValue(e.getKey());
            MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7()
                    .openComMutilF7(this.getView(), selected, dimensionInfo, ebDataset, this, e.getKey(), null,
                            false);
            e.setControl(mulF7);
        } else if (element instanceof BaseEditElement) {
            final BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(),
                    this, dimensionInfo, e
                            .getKey(), null, false, ebDataset);
            e.setControl(singleMemberF7);
        }

    }

    private boolean buildParamPanel(DatasetDto dto) {
        Area panel = new Area(PARAM_PANEL);
        // Model sources take their variables from the expression and show dimension member fields;
        // other sources take them from the columns in the JSON data and show text fields.
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType())) {
            String expression = dto.getExpression();

            // An expression with neither a $cur nor a $curs variable needs no panel, so it is
            // hidden and the caller hides its container too.
            if ( !DatasetSpecialVarHelper.isContainCurVar(expression)
                    && !DatasetSpecialVarHelper.isContainCursVar(expression)) {
                this.getView().setVisible(false, PARAM_PANEL);
                return false;
            }

            DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dto.getDiscmodelId(), dto.getId(), dto.getChapterId(), true);

            List<String> curShortNumberList = result.getCurShortNumberList();
            List<String> cursShortNumberList = result.getCursShortNumberList();

            this.buildDimPanel(panel, curShortNumberList, true);
            this.buildDimPanel(panel, cursShortNumberList, false);

            this.buildExtPanel(dto, panel);
        } else {

            JSONObject jsonObject = JSON.parseObject(dto.getData());
            JSONArray columns = jsonObject.getJSONArray("columns");

            if (Objects.isNull(columns) || columns.size() == 0) {
                this.getView().setVisible(false, PARAM_PANEL);
                return false;
            }

            DatasetVarAndDim result = DatasetServiceHelper.getVarAndDimVar(dto.getDataSrcId(), dto.getId(), 0L, true, true, 0L);

            List<String> curShortNumberList = result.getCurShortNumberList();
            List<String> cursShortNumberList = result.getCursShortNumberList();

            // The lists are cached only when non-empty, so buildParams finds blank keys for an
            // unused kind and skips that kind.
            if (CollectionUtils.isEmpty(curShortNumberList) && CollectionUtils.isEmpty(cursShortNumberList)) {
                this.getView().setVisible(false, PARAM_PANEL);
                return false;
            }

            if (curShortNumberList.size() > 0) {
                this.getPageCache().put(CUR_TEXT, SerializationUtils.toJsonString(curShortNumberList));
            }

            if (cursShortNumberList.size() > 0) {
                this.getPageCache().put(CURS_TEXT, SerializationUtils.toJsonString(cursShortNumberList));
            }

            columns.forEach(column -> {
                String number = ((JSONObject) column).getString("number");
                String name = ((JSONObject) column).getString("name");
                // A data column gets a text field, keyed by its number and labelled by its name,
                // only when it is a cur or curs parameter; the key matches the lookup done in
                // setFilterVo.
                if (curShortNumberList.contains(number) || cursShortNumberList.contains(number)) {
                    TextEditElement textEditElement = ElementHelper.createTextEditElement(name, number);
                    panel.addElement(textEditElement);
                }
            });

        }
        // 更新页面
        final Page page = new Page();
        page.addArea(panel);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        return true;
    }

    /**
     * Extended-model parameters become text fields named by their short number and are recorded in
     * CUR_TEXT/CURS_TEXT, so buildParams applies them as column filters.
     */
    private void buildExtPanel(DatasetDto dto, Area panel){

        DatasetVarAndDim extResult = DatasetServiceHelper.getExtendVarAndParam(dto.getDataSrcId(), dto.getId(),0L, true);
        addParam(panel, extResult.getCurShortNumberList(), true);
        addParam(panel, extResult.getCursShortNumberList(), false);

    }

    /**
     * Each call overwrites its cache key, so the lists for the last cur and curs calls are the
     * ones buildParams uses.
     */
    private void addParam(Area panel, List<String> paramList, boolean isCur){
        if(CollectionUtils.isEmpty(paramList)){
            return;
        }
        for(String shortNumber : paramList){
            TextEditElement textEditElement = ElementHelper.createTextEditElement(shortNumber, shortNumber);
            panel.addElement(textEditElement);
        }
        if (isCur) {
            this.getPageCache().put(CUR_TEXT, SerializationUtils.toJsonString(paramList));
        } else {
            this.getPageCache().put(CURS_TEXT, SerializationUtils.toJsonString(paramList));
        }
    }

    /**
     * Adds one member field per short number using the column map; the page cache and
     * DIMENSION_NUMBER_MAP_CACHE go to ElementHelper for the dimension lookups used later by
     * buildParams.
     */
    private void buildDimPanel(Area paramPanel, List<String> shortNumberList, boolean isCur) {
        if (CollectionUtils.isEmpty(shortNumberList)) {
            return;
        }
        Map<String, Map<String, String>> allDimMap = this.getColumnMap();
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin", new Object[0]));
        }
        for (String shortNumber : shortNumberList) {
            ElementHelper.addBaseEditElement(paramPanel, shortNumber, isCur, allDimMap, this.getPageCache(), DIMENSION_NUMBER_MAP_CACHE);
        }

    }

    /**
     * Returns a map keyed by short number, each entry holding at least "number" and "name". For
     * metadata, voucher and CSV sources it is built from the original columns keyed by column
     * number; for models it comes from getDimMap.
     */
    private Map<String, Map<String, String>> getColumnMap() {
        String s = this.getPageCache().get(ALL_DIM_MAP_CACHE);
        if (s != null) {
            return (Map<String, Map<String, String>>) deSerializedBytes(s);
        }
        DatasetDto datasetDto = getDatasetDto();
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(datasetDto.getDataSrcType())
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(datasetDto.getDataSrcType())
                || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(datasetDto.getDataSrcType())
                ||DataSrcTypeEnum.CSV.getType().equals(datasetDto.getDataSrcType())) {
            List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
            Map<String, Map<String, String>> returnMap = Maps.newHashMapWithExpectedSize(oriColumns.size());
            oriColumns.forEach(t -> {
                String number = t.get("number").toString();
                Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("number", number);
                map.put("name", t.get("name").toString());
                returnMap.put(number, map);
            });
            return returnMap;
        }
        return getDimMap(datasetDto);

    }

    /**
     * Queries the model's dimensions ordered by "dseq" and returns them keyed by upper-cased short
     * number. As a side effect it caches the lower-case dimension number→id map used by the F7
     * hooks; this happens on each call, since this method doesn't store allDimMap.
     */
    private Map<String, Map<String, String>> getDimMap(DatasetDto dto) {
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType());
        String dimEntity = modelStrategyEx.getDim().getDimEntity();
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity,
                "id,shortnumber,number,name,membermodel,issysdimension",
                (new QFilter("model", "=", dto.getDataSrcId())).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number");
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            // The stored member model is the entity number converted by
            // DmDimMemberEntityEnum.getNewEntityNum.
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber.toLowerCase(Locale.ENGLISH), Long.parseLong(dimensionId));
        }

        // For CM models a source-entity pseudo-dimension is added under its own short number; its
        // F7 entry reuses the id stored under "entity", so its members come from the entity
        // dimension.
        if (DisModelTypeEnum.CM == modelType && !dimF7Map.containsKey("SE")) {
            SourceEntityVo sourceEntityVo = new SourceEntityVo();
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", sourceEntityVo.getNumber());
            dimMap.put("name", sourceEntityVo.getName());
            dimMap.put("shortnumber", sourceEntityVo.getShortNumber());
            dimMap.put("number", sourceEntityVo.getNumber());
            dimMap.put("membermodel", "bcm_entitymembertree");
            allDimMap.put(sourceEntityVo.getShortNumber(), dimMap);
            dimF7Map.put(sourceEntityVo.getNumber().toLowerCase(Locale.ENGLISH), dimF7Map.get("entity"));
        }
        this.getPageCache().put(DIM_F7_MAP, toByteSerialized(dimF7Map));
        return allDimMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        try {
            // The "continue_close" flag is set by confirmCallBack after the user agrees to leave,
            // so the second close attempt passes straight through.
            if (!StringUtils.equals(this.getPageCache().get("continue_close"), "Y")) {
                // Asks only when changes are checked, the data has changed and a change
                // description exists; the close is cancelled and left to the confirm callback.
                if (e.isCheckDataChange() && this.getModel().getDataChanged()) {
                    if (StringUtils.isNotBlank(this.getModel().getChangeDesc())) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                                ResManager.loadKDString("返回编辑", "BillView_0", "bos-form-mvc", new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                                ResManager.loadKDString("直接退出", "BillView_1", "bos-form-mvc", new Object[0]));
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                                "BillView_2", "bos-form-mvc", new Object[0]);
                        // The resource text may contain literal backslash-r-backslash-n sequences;
                        // these are replaced with a real line break before display.
                        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                        this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save,
                                confirmCallBacks, btnNameMaps);
                        e.setCancel(true);
                        return;
                    }


                }
            }
        } catch (KDException e1) {
            // An expired page cache doesn't block closing; any other KDException is rethrown.
            if (!"bos.pageCacheInvalid".equals(e1.getErrorCode().getCode())) {
                throw e1;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        try (EntityTraceSpan span = EntityTracer.create("formview", "BillView.confirmCallBack")) {
            final FormView formView = (FormView) evt.getSource();
            // On Yes, temporary attachments for this page are removed when the form declares
            // attachment properties, then the flag is set before close so that beforeClosed lets
            // it through. The span is closed by try-with-resources.
            if (evt.getResult() == MessageBoxResult.Yes) {
                //处理注册的附件字段的缓存
                String formId = formView.getModel().getDataEntityType().getName();
                String pageId = formView.getPageId();
                final IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
                if (attachmentFieldModel.checkIfHasAttProp(formId)) {
                    attachmentFieldModel.removeTempAttachments(pageId);
                }
                this.getPageCache().put("continue_close", "Y");
                formView.close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = getModel().getValue(propertyName);
        // A change of grouping rebuilds the order and dimension combos and prunes join rows. A
        // change of dimension clears the members and prunes joins. A change of join source clears
        // the selected fields, and clearing the field names also clears their numbers.
        switch (propertyName) {
            case GROUP:
                this.afterGroupChanged(value);
                break;
            case DIM_NUM:
                this.clearValue(MEMBER_NUM);
                List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
                this.joinEntityCheck(oriColumns);
                break;
            case JOIN_SOURCE:
                this.clearValue(JOIN_SELECT_FIELDS, JOIN_SELECT_FIELDS_NUM);
                break;
            case JOIN_SELECT_FIELDS:
                if (StringUtils.isBlank(value)) {
                    this.clearValue(JOIN_SELECT_FIELDS_NUM);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes null to each field, which can fire propertyChanged again for those keys.
     */
    private void clearValue(String... params) {
        for (String param : params) {
            getModel().setValue(param, null);
        }
    }

    private void afterGroupChanged(Object value) {
        Map<String, String> groupMap = getGroupMap(value);
        List<Map<String, Object>> oriColumns = getOriColumns(getDatasetDto());
        // The order combo gets all columns, while the dimension combo gets only non-measure
        // columns.
        List<Map<String, Object>> textColumns = oriColumns.stream().filter(t-> !FidmDataTypeEnum.getMeasureList().contains(t.get("type").toString())).collect(Collectors.toList());
        this.buildComboEdit(ORDER, oriColumns, groupMap.isEmpty() ? Collections.emptySet() : groupMap.keySet());
        this.buildDimComboEdit(getDatasetDto(), textColumns, groupMap);
        this.joinEntityCheck(oriColumns);
    }

    /**
     * Reads the stored calculated-column rows of the dataset and writes them into newly created
     * grid rows 0..n-1, an indexing that relies on the grid starting empty as on a new data model.
     */
    private void initCalcalateEntity(){
        Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");


        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        DynamicObjectCollection calculateEntity = singleDS.getDynamicObjectCollection("calculateentity");

        if(CollectionUtils.isEmpty(calculateEntity)){
            return;
        }

        this.getModel().batchCreateNewEntryRow(CALCULATE_ENTRY_ENTITY, calculateEntity.size());
        // 给分录赋值
        for (int i = 0; i < calculateEntity.size(); i++) {
            this.getModel().setValue(CALCULATE_NUMBER, calculateEntity.get(i).getString("calnumber"), i);
            this.getModel().setValue(CALCULATE_NAME, calculateEntity.get(i).getString("calname"), i);
            this.getModel().setValue(CALCULATE_EXPRESSION, calculateEntity.get(i).getString("calexpression"), i);
        }

    }

    private DatasetDto buildDatasetDto() {
        IDataModel model = this.getModel();
        // Works on a fresh parsed copy of the cached DTO, so a validation failure below leaves the
        // cache unchanged.
        DatasetDto datasetDto = this.getDatasetDto();
        datasetDto.setGroupBy((String) model.getValue(GROUP));
        datasetDto.setOrderBy((String) model.getValue(ORDER));
        // An empty TOP becomes null, and any other value is parsed from its text with
        // Integer.valueOf.
        datasetDto.setTop(Objects.isNull(model.getValue(TOP)) ? null : Integer.valueOf(model.getValue(TOP).toString()));
        datasetDto.setAsc((String) model.getValue(ASC));
        Object dimNum = model.getValue(DIM_NUM);
        // A chosen column dimension without members is rejected, because the transform needs them.
        if (StringUtils.isNotBlank(dimNum) && StringUtils.isBlank(model.getValue(MEMBER_NUM))) {
            throw new KDBizException(ResManager.loadKDString("请选择列维成员。" ,
                    "DatasetSingleEditPlugin_7", "epm-far-business",new Object[0]));
        }
        // Base columns also collect every join field added below, so each "source.field" must be
        // unique across all join rows and against the base columns.
        Map<String, String> baseColmuns = getBaseColmuns();
        datasetDto.setDimNum((String) dimNum);
        datasetDto.setMemberNum((String) model.getValue(MEMBER_NUM));
        EntryGrid join = (EntryGrid) this.getControl(JOIN_ENTRY_ENTITY);
        List<DatasetJoinVo> joinVoList = Lists.newArrayListWithExpectedSize(join.getEntryData().getDataEntitys().length);
        for (int i = 0; i < join.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dataEntity = join.getEntryData().getDataEntitys()[i];
            DatasetJoinVo datasetJoinVo = new DatasetJoinVo();
            String number = dataEntity.getString(JOIN_NUMBER);
            if (StringUtils.isBlank(number)) {
                throw new KDBizException(ResManager.loadKDString("关联字段不能为空。", "DatasetManagePlugin_4", "epm-far-formplugin", new Object[0]));
            }
            String source = dataEntity.getString(JOIN_SOURCE);
            if (StringUtils.isBlank(source)) {
                throw new KDBizException(ResManager.loadKDString("关联来源不能为空。", "DatasetManagePlugin_5", "epm-far-formplugin", new Object[0]));
            }
            String joinField = dataEntity.getString(JOIN_FIELD);
            if (StringUtils.isBlank(joinField)) {
                throw new KDBizException(ResManager.loadKDString("join字段不能为空。", "DatasetManagePlugin_6", "epm-far-formplugin", new Object[0]));
            }
            String selectFields = dataEntity.getString(JOIN_SELECT_FIELDS_NUM);
            if (StringUtils.isBlank(selectFields)) {
                throw new KDBizException(ResManager.loadKDString("输出字段不能为空。", "DatasetManagePlugin_7", "epm-far-formplugin", new Object[0]));
            }
            datasetJoinVo.setJoinNumber(number);
            datasetJoinVo.setEntityName(source);
            datasetJoinVo.setOnField(joinField);
            datasetJoinVo.setSeq(i);
            datasetJoinVo.setSelectFieldStr(selectFields);
            // Select fields "a,b" on source "S" become columns "S.a" and "S.b". Repeating "S.a",
            // in this row or a later one, finds it already in baseColmuns and throws the duplicate
            // error.
            String[] split = selectFields.split(",");
            Set<String> selectFidlds = Sets.newHashSetWithExpectedSize(split.length);
            for (String s : split) {
                String columnNumber = dataEntity.getString(JOIN_SOURCE) + "." + s;
                if(baseColmuns.containsKey(columnNumber)){
                    Map<String, IDataEntityProperty> allFields = getAllFields(dataEntity.getString(JOIN_SOURCE));
                    String columnName = allFields.get(s).getDisplayName().getLocaleValue();
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“，名称为“%2$s”的编码存在重复，请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),columnNumber,columnName));
                }
                baseColmuns.put(columnNumber, columnNumber);
                selectFidlds.add(s);
            }
            datasetJoinVo.setSelectFields(selectFidlds);
            joinVoList.add(datasetJoinVo);
        }
        EntryGrid calculate = (EntryGrid) this.getControl(CALCULATE_ENTRY_ENTITY);
        List<DatasetCalculateVo> calculateVoList = Lists.newArrayListWithExpectedSize(calculate.getEntryData().getDataEntitys().length);
        for (int i = 0; i < calculate.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dataEntity = calculate.getEntryData().getDataEntitys()[i];
            String number = dataEntity.getString(CALCULATE_NUMBER);
            String name = dataEntity.get(CALCULATE_NAME).toString();

            if (StringUtils.isBlank(number)) {
                throw new KDBizException(ResManager.loadKDString("编码不能为空。", "DatasetManagePlugin_1", "epm-far-formplugin", new Object[0]));
            }

            DatasetServiceHelper.checkDatasetNumberFormat(number);

            // Calculated numbers are compared case-insensitively with base and join columns, so
            // "amt" clashes with an existing "AMT".
            for (String key : baseColmuns.keySet()) {
                if(key.equalsIgnoreCase(number)){
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s“，名称为“%2$s”的编码存在重复，请删除。", "DatasetManagePlugin_0", "epm-far-formplugin", new Object[0]),number,name));
                }
            }

            // Limits of 50 characters for number and name; the expression is checked after
            // non-breaking spaces are removed, so one made only of them counts as blank.
            if (number.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("计算列编码长度不能超过50。", "DatasetManagePlugin_8", "epm-far-formplugin", new Object[0]));
            }
            if (StringUtils.isBlank(name)) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空。", "DatasetManagePlugin_2", "epm-far-formplugin", new Object[0]));
            }
            if(name.length() > 50){
                throw new KDBizException(ResManager.loadKDString("计算列名称长度不能超过50。", "DatasetManagePlugin_9", "epm-far-formplugin", new Object[0]));
            }
            // 替换特殊字符 ，去除空格
            String expression = dataEntity.getString(CALCULATE_EXPRESSION).replace("\u00A0", "");
            if (StringUtils.isBlank(expression)) {
                throw new KDBizException(ResManager.loadKDString("计算表达式不能为空。", "DatasetManagePlugin_3", "epm-far-formplugin", new Object[0]));
            }
            DatasetCalculateVo calculateVo = new DatasetCalculateVo();
            calculateVo.setNumber(number);
            // seq is the grid row index, for both calculated and join rows, so the stored order
            // follows the grid order.
            calculateVo.setSeq(i);
            calculateVo.setName(name);
            calculateVo.setExpression(expression);
            calculateVoList.add(calculateVo);
        }
        DatasetEntityVo saveVo = new DatasetEntityVo();
        saveVo.setCalculateVos(calculateVoList);
        saveVo.setJoinVos(joinVoList);
        datasetDto.setManageVo(saveVo);
        return datasetDto;
    }

    /**
     * Refreshes the join-key combo from getEffectiveColumns. With no effective column, every join
     * row is deleted; otherwise the rows whose join number is no longer offered are removed.
     */
    private void joinEntityCheck(List<Map<String, Object>> columns) {
        Map<String, String> effectiveCloumns = this.getEffectiveColumns(columns);
        EntryGrid entryGrid = (EntryGrid) this.getControl(JOIN_ENTRY_ENTITY);
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_NUMBER);
        if (effectiveCloumns.isEmpty()) {
            this.getModel().deleteEntryData(JOIN_ENTRY_ENTITY);
            comboEdit.setComboItems(Collections.emptyList());
            return;
        }
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(effectiveCloumns.size());
        effectiveCloumns.forEach((key, value) -> items.add(new ComboItem(new LocaleString(value), key)));
        comboEdit.setComboItems(items);
        if (entryGrid.getEntryData().getDataEntitys().length <= 0) {
            return;
        }
        List<Integer> removeRowIndex = Lists.newArrayListWithExpectedSize(16);
        // Rows are scanned from last to first, so the indexes passed to deleteEntryRows are in
        // descending order, e.g. [3, 1].
        for (int i = entryGrid.getEntryData().getDataEntitys().length - 1; i >= 0; i--) {
            DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[i];
            if (effectiveCloumns.containsKey(dataEntity.getString(JOIN_NUMBER))) {
                continue;
            }
            removeRowIndex.add(i);
        }
        if (CollectionUtils.isNotEmpty(removeRowIndex)) {
            int[] ints = new int[removeRowIndex.size()];
            for (int i = 0; i < removeRowIndex.size(); i++) {
                ints[i] = removeRowIndex.get(i);
            }
            getModel().deleteEntryRows(JOIN_ENTRY_ENTITY, ints);
        }

    }

    /**
     * Fills the join-key combo, then loads the stored join rows and keeps only those whose join
     * number is still an effective column before filling rows 0..n-1.
     */
    private void initJoinEntity(List<Map<String, Object>> columns) {
        Map<String, String> effectiveCloumns = this.getEffectiveColumns(columns);
        if (effectiveCloumns.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(JOIN_NUMBER);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(effectiveCloumns.size());
        effectiveCloumns.forEach((key, value) -> items.add(new ComboItem(new LocaleString(value), key)));
        comboEdit.setComboItems(items);

        Long datasetId = (Long) this.getView().getFormShowParameter().getCustomParam("datasetId");
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        DynamicObjectCollection joinentity = singleDS.getDynamicObjectCollection("joinentity");
        if (CollectionUtils.isEmpty(joinentity)) {
            return;
        }
        List<DynamicObject> collect = joinentity.stream().filter(t -> effectiveCloumns.containsKey(t.getString(JOIN_NUMBER))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(JOIN_ENTRY_ENTITY, collect.size());
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject dy = collect.get(i);
            this.getModel().setValue(JOIN_NUMBER, dy.getString("joinnumber"), i);
            this.getModel().setValue(JOIN_SOURCE, dy.getString("joinsource"), i);
            this.getModel().setValue(JOIN_FIELD, dy.getString("joinfield"), i);
            this.getModel().setValue(JOIN_SELECT_FIELDS_NUM, dy.getString("selectfields"), i);
            Map<String, IDataEntityProperty> allFields = getAllFields(dy.getString("joinsource"));
            StringBuilder sb = new StringBuilder();
            // Display names are looked up for each stored field number, so "a,b" becomes "Name of
            // a,Name of b" with the trailing comma removed; the fields must still exist on the
            // entity.
            for (String selectField : dy.getString("selectfields").split(",")) {
                sb.append(allFields.get(selectField).getDisplayName().getLocaleValue()).append(",");
            }
            this.getModel().setValue(JOIN_SELECT_FIELDS, sb.substring(0, sb.length() - 1), i);
        }

    }

    private Map<String, IDataEntityProperty> getAllFields(String entityName) {
        MainEntityType entityType = DatasetUtil.getEntityType(entityName);
        return entityType.getAllFields();
    }

    /**
     * Rebuilds the group or order combo and clears its value. An empty column list only empties
     * the combo and leaves the value alone.
     */
    private void buildComboEdit(String comboKey, List<Map<String, Object>> columns, Set<String> groupList) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(comboKey);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(columns.size());
        if (CollectionUtils.isEmpty(columns)) {
            comboEdit.setComboItems(items);
            return;
        }
        Map<String, Map<String, String>> columnMap = this.getColumnMap();
        // Reverses the column map (full number → short number), so option values use short numbers
        // where one exists; a column of type "A.x" with no entry keeps its own number.
        Map<String, String> numberTrans = Maps.newHashMapWithExpectedSize(columnMap.size());
        for (Map.Entry<String, Map<String, String>> entry : columnMap.entrySet()) {
            numberTrans.put(entry.getValue().get("number"), entry.getKey());
        }

        for (Map<String, Object> column : columns) {
            String number = column.get("number").toString();
            String type = column.get("type").toString();
            // The group combo offers every non-measure column.
            if (GROUP.equals(comboKey) && !FidmDataTypeEnum.getMeasureList().contains(type)) {
                number = numberTrans.getOrDefault(number, number);
                items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                continue;
            }
            // The order combo always offers measures. Without grouping it adds every other column
            // except LET-typed ones; with grouping it adds only grouped columns, checked on the
            // full number before translation.
            if (ORDER.equals(comboKey)) {
                if (FidmDataTypeEnum.getMeasureList().contains(column.get("type").toString())) {
                    number = numberTrans.getOrDefault(number, number);
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                    continue;
                }
                if (CollectionUtils.isEmpty(groupList)) {
                    if (FidmDataTypeEnum.LET.type.equals(type)) {
                        continue;
                    }
                    number = numberTrans.getOrDefault(number, number);
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                    continue;
                }
                if (groupList.contains(number)) {
                    number = numberTrans.getOrDefault(number, number);
                    items.add(new ComboItem(new LocaleString(column.get("name").toString()), number));
                    continue;
                }
            }
        }
        comboEdit.setComboItems(items);
        this.clearValue(comboKey);
    }
}
