/*
 * Backs an edit form for a dataset's dynamic-period settings. getDto parses the DatasetDto from
 * the form's "data" parameter and caches it. The form fills header fields, a variable multi-select
 * and an entry grid in which each row is a dimension or column with "cur" and "curs" checkboxes
 * plus offset and scoped fields. Toggling a checkbox or changing the variable selection rebuilds
 * the dataset's temporary expression, a comma-separated list of "dim.member" chunks and "$var$"
 * tokens, and refreshes its details. On OK, the saved expression and column data are rebuilt from
 * the grid and validated, and the dataset is edited or created. Rows come from the stored
 * expression when the form is opened "from list", and from the event parameters' "dim" and
 * "custom" JSON otherwise.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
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
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.dataset.util.DmPeriodAndFyUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Instance state (dto, curMap, hiddenDim, rowColDim) is filled lazily on first use and then reused
 * by every handler of this form instance, so getDto has to run before any method that reads the
 * dto field directly.
 */
public class DataSetInfoPlugin extends CommonDatasetEdit implements DynamicPage {

    /**
     * Key of the multi-select control and of its model property. The property value is a
     * comma-separated string of selected variable ids, which getSelectVar splits.
     */
    private static final String VAR_SELECT = "varselect";

    /**
     * Grid column and map key for rows that use "$Cur" in the expression; getAllCurKeys and the
     * expression builders group dimensions under this key.
     */
    private static final String CUR = "cur";

    /**
     * Grid column and map key for rows that use "$Curs"; a row should not carry both this flag and
     * CUR, which changeCurOrCursState enforces.
     */
    private static final String CURS = "curs";

    /**
     * Grid field holding a scope for a "$Cur" row, written into the expression as
     * "{$Cur.<scope>}"; shown only when allowedOffset is true.
     */
    private static final String SCOPED = "scoped";

    /**
     * Grid field holding comma-separated offsets for a "$Cur" row; shown only when allowedOffset
     * is true.
     */
    private static final String OFFSET = "offset";

    /**
     * Form custom parameter whose JSON text getCurMap parses into the dimension map.
     */
    private static final String CURMAP = "curMap";


    /**
     * Maps a dimension short number to a Pair. When p1 is true, setDIMParam applies the row enable
     * rules to that dimension. p2 is the row's display name. It is read through getCurMap. In
     * from-list mode buildParams may replace it with a fresh HashMap whose p1 flags are false.
     */
    private Map<String, Pair<Boolean, String>> curMap;


    /**
     * Key of the entry grid and of its collection on the form's data entity.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Property that stores a row's dimension or column number, and also the key looked up in the
     * "dim" JSON members.
     */
    private static final String DIMNUMBER = "dimNumber";

    /**
     * Key of a dimension's short number in the "dim" JSON members from the event parameters and
     * template data.
     */
    private static final String SHORTNUMBER = "shortNumber";

    /**
     * Property that holds the display name of a grid row.
     */
    private static final String DIM = "dim";

    /**
     * Boolean form parameter. When true, the form saves a new dataset copied from "dataset_id"
     * instead of editing dto's id, so it must be present whenever it is unboxed.
     */
    private static final String ISCOPY = "isCopy";

    /**
     * Page-cache key under which afterCreateNewData stores the data source type; allowedOffset
     * reads it back.
     */
    private static final String DataSetModelType = "DataSetModelType";

    /**
     * Parsed dataset, built once by getDto. buildDto and the expression builders mutate this same
     * object, so later reads see those edits.
     */
    private DatasetDto dto;


    /** 维度类型为隐藏维或者行列维 不能选择动态当前期 **/
    private Set<String> hiddenDim;

    /**
     * Short numbers of row/column dimensions, filled only in getDto. setDIMParam leaves these
     * dimensions out of the grid.
     */
    private Set<String> rowColDim;

    /**
     * Matches a variable token such as "$v1$" (letters, digits, underscore or hyphen between two
     * dollars). In "E.$Cur,$v1$" only "$v1$" matches, because "$Cur" is followed by a comma and
     * has no closing dollar.
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");

    /**
     * Short numbers of the entity, year and period dimensions. New datasets get "$Cur" for these
     * in the temporary expression and "$All" for other curMap dimensions. For non-template
     * sources, only these stay checked by default.
     */
    private static final Set<String> DEFAULT_CUR_MAP = Sets.newHashSet(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(),
            DimTypesEnum.PERIOD.getShortNumber());

    /**
     * Wires the OK button click, limits the permission-class F7 to classes of the current DM model
     * and application, and routes the category F7 to beforeF7Select.
     */
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        BasedataEdit permclass = (BasedataEdit) this.getView().getControl("permclass");
        PermClassEntityHelper.setPermClassFilter(permclass,getDMModelId(),"fidmmodel",this.getView().getFormShowParameter().getAppId());

        BasedataEdit datasetBasedata = (BasedataEdit)this.getControl("category");
        datasetBasedata.addBeforeF7SelectListener(this);
    }

    /**
     * Initial form fill. The order matters: getDto sets dto, hiddenDim and rowColDim, and the page
     * cache entry must exist before buildParams calls allowedOffset. The header, variables and
     * grid are then built, and dimensional sources get default cur suffixes and refreshed details.
     */
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"advconap1"});
        // Calls toString on the "dmmodel_id" custom parameter, so that parameter must be passed
        // when the form is opened.
        this.getPageCache().put("dmmodelid", this.getView().getFormShowParameter().getCustomParam("dmmodel_id").toString());

        DatasetDto dto = getDto();
        String sourceFrom = dto.getDataSrcType();
        this.getView().getPageCache().put("DataSetModelType", sourceFrom);
        buildBase(dto);
        buildVariable(dto);
        buildParams(dto, false);
        // Only dimensional sources, meaning those not in NONDIMENSION_LIST, get default suffixes
        // and details. For example, with curMap keys for the period dimension and a dimension D
        // outside DEFAULT_CUR_MAP, temp expression "X" becomes "X,<period>.$Cur,D.$All". Chunk
        // order follows the map's iteration order.
        if (!DatasetUtil.NONDIMENSION_LIST.contains(sourceFrom)) {
            if (Objects.nonNull(getCurMap())) {
                String tempExpression = dto.getTempExpression();
                StringBuilder sb = new StringBuilder();
                sb.append(tempExpression);
                // Iterates the cached curMap field rather than the value getCurMap returned. The
                // two differ in from-list mode, where getCurMap builds a new map without storing
                // it.
                for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
                    if (DEFAULT_CUR_MAP.contains(entry.getKey())) {
                        sb.append(",").append(entry.getKey()).append(".").append("$Cur");
                    } else {
                        sb.append(",").append(entry.getKey()).append(".").append("$All");
                    }
                }
                dto.setTempExpression(sb.toString());
            }
            buildDetails(dto);
        }
        if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType())) { //清单sql取数模式不支持动态期间
            this.getView().setVisible(false, new String[]{CURS});
        }
    }

    /**
     * For cur and curs toggles, non-ISC sources clear offsets, enforce exclusivity, rebuild the
     * temporary expression and refresh details. ISC metadata, BCM ISC metadata and voucher sources
     * only enforce exclusivity. A variable selection change rebuilds the grid with the previous
     * flags kept, then rebuilds the expression.
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DatasetDto dto = this.getDto();
        String sourceFrom = dto.getDataSrcType();
        if (StringUtils.equals(CUR, propName)) {
            // Takes the old value from the first change-set entry. It can be null for a row never
            // set, which is why the ISC branch substitutes FALSE before calling the
            // primitive-parameter method.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (!DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) && !DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) && !DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom)) {
                singleSelect(true, (Boolean) oldValue);
                String expression = getExpression(dto, e);
                dto.setTempExpression(expression);
                this.buildDetails(dto);
            } else {
                if (Objects.isNull(oldValue)) {
                    isISCCurOrCursSelect(true, Boolean.FALSE);
                } else {
                    isISCCurOrCursSelect(true, (Boolean) oldValue);
                }
            }
        } else if (StringUtils.equals(CURS, propName)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (!DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) && !DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) && !DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom)) {
                singleSelect(false, (Boolean) oldValue);
                String expression = getExpression(dto, e);
                dto.setTempExpression(expression);
                this.buildDetails(dto);
            } else {
                if (Objects.nonNull(oldValue)) {
                    isISCCurOrCursSelect(false, (Boolean) oldValue);
                } else {
                    isISCCurOrCursSelect(false, Boolean.FALSE);
                }
            }
        } else if (StringUtils.equals(VAR_SELECT, propName)) {
            // Passes saveOldStatus=true so rows keep their previous cur flag by dimension number
            // and stored offsets are not reloaded. For ISC-like sources the expression is then
            // rebuilt from column data only, and buildDetails is not called.
            buildParams(dto, true);
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom)) {
                String expression = getICSExpression();
                dto.setTempExpression(expression);
            } else {
                String expression = getExpression(dto, null);
                dto.setTempExpression(expression);
                buildDetails(dto);
            }
        } else if (StringUtils.equals(OFFSET, propName) || StringUtils.equals(SCOPED, propName)) {
        }
    }

    /**
     * 勾选当前期或动态期间后，刷新分录可选状态并清理偏移设置
     */
    private void singleSelect(boolean isCur, Boolean oldValue) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectedRows = entryGrid.getSelectRows();
        // Without a selected row nothing changes, so a toggle made with no selection leaves
        // offsets and exclusivity untouched.
        if (selectedRows.length == 0) {
            return;
        }
        int rowIndex = selectedRows[0];
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);

        // Reapplies the per-source enable rules to every row, using the collection index as the
        // grid row index, so both must stay in the same order.
        for (int i = 0; i < entryEntities.size(); i++) {
            DynamicObject entry = entryEntities.get(i);
            setOneRowSelectEnable(entry.getString("dimnumber"), entryGrid, i);
        }
        DynamicObject rowDy = entryEntities.get(rowIndex);
        // Offsets and scopes only make sense for "$Cur". They are cleared when curs is toggled, or
        // when cur changes from true, meaning it was unchecked. Checking cur on a fresh row keeps
        // any values already entered.
        if (!isCur) {
            rowDy.set(OFFSET, null);
            rowDy.set(SCOPED, null);
        }
        if (isCur) {
            if (oldValue != null && oldValue) {
                rowDy.set(OFFSET, null);
                rowDy.set(SCOPED, null);
            }
        }
        changeCurOrCursState(rowDy, isCur, oldValue);
    }


    /**
     * Exclusivity handling for ISC-like sources, applied only to the first selected row; the
     * grid's enable states are left as they are.
     */
    private void isISCCurOrCursSelect(boolean isCur, boolean oldValue) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectedRows = entryGrid.getSelectRows();
        if (selectedRows.length == 0) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        int rowIndex = selectedRows[0];
        DynamicObject rowDy = entryEntities.get(rowIndex);
        changeCurOrCursState(rowDy, isCur, oldValue);
    }

    /**
     * If both flags are now set, the one just toggled wins; for example, checking curs on a cur
     * row clears cur. For template sources, unchecking one flag when curMap has key "E" sets the
     * other, so the row keeps one of them. updateView then pushes the changes to the grid.
     */
    private void changeCurOrCursState(DynamicObject rowDy, boolean isCur, Boolean oldValue) {
        if (rowDy.getBoolean(CUR) && rowDy.getBoolean(CURS)) {
            if (isCur) {
                rowDy.set(CURS, false);
            } else {
                rowDy.set(CUR, false);
            }
        } else if (DataSrcTypeEnum.isTemplate(dto.getDataSrcType()) && Objects.nonNull(oldValue) && oldValue) {
            if (getCurMap().containsKey("E")) {
                if (isCur) {
                    rowDy.set(CURS, true);
                } else {
                    rowDy.set(CUR, true);
                }
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Starts from buildExpression. Outside from-list mode it then appends one chunk per curMap
     * key: "$All" when neither flag is set, the offsets, "{$Cur.scope}", "$Cur", or "$Curs". Grid
     * rows for curMap keys use those keys as their number, so the lookups match.
     */
    private String getExpression(DatasetDto dto, PropertyChangedArgs e) {
        Map<String, Set<String>> allCurKeys = getAllCurKeys();
        Map<String, Map<String, String>> allCurOffsetKeys = getAllCurOffsetKeys();
        String s = this.buildExpression(dto, allCurKeys);
        // In from-list mode buildExpression has already rewritten every stored chunk, so nothing
        // more is appended.
        if (!isFromList() && Objects.nonNull(getCurMap())) {
            StringBuilder sb = new StringBuilder();
            sb.append(s);

            Set<String> curKey = allCurKeys.get(CUR);
            Set<String> cursKey = allCurKeys.get(CURS);
            Map<String, String> offsetMap = allCurOffsetKeys.get(OFFSET);
            Map<String, String> scopedMap = allCurOffsetKeys.get(SCOPED);

            for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
                if (!curKey.contains(entry.getKey()) && !cursKey.contains(entry.getKey())) {
                    // Adds a comma only after existing text, so an empty base expression does not
                    // get a leading separator.
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(entry.getKey()).append(".").append("$All");
                } else {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    if (curKey.contains(entry.getKey())) {

                        String offSetStr = offsetMap.get(entry.getKey());
                        String scopedStr = scopedMap.get(entry.getKey());

                        // Offsets "-1,-2" on dimension P give "P.{-1;-2}", and "-1" alone gives
                        // "P.-1". Semicolons replace commas because the whole expression is split
                        // on commas, and buildParams reverses the replacement when it reloads.
                        if (StringUtils.isNotEmpty(offSetStr)) {
                            String[] split = offSetStr.split(",");
                            if (split.length > 1) {
                                sb.append(entry.getKey()).append(".").
                                        append("{").append(offSetStr.replace(",", ";")).append("}");
                            } else {
                                sb.append(entry.getKey()).append(".").append(offSetStr);
                            }

                        } else if (StringUtils.isNotEmpty(scopedStr)) {
                            // A scope "s" without offsets gives "P.{$Cur.s}". buildParams
                            // recognises this form by the dot inside the braces.
                            sb.append(entry.getKey()).append(".{").append("$Cur")
                                    .append(".").append(scopedStr).append("}");
                        } else {
                            sb.append(entry.getKey()).append(".").append("$Cur");
                        }
                    } else {
                        sb.append(entry.getKey()).append(".").append("$Curs");
                    }
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Restricts the category F7 to categories of the current DM model that the user can read and
     * write. The permission filter is keyed on getModelId and the model filter on getDMModelId.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("category".equals(key)) {
            Long modelId = LongUtil.toLong(getModelId());
            final List<QFilter> filterList;
            filterList = new ArrayList<>(2);
            filterList.add(new QFilter("model", "=", getDMModelId()));
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "far_datasetcategory");
            filterList.add(permqFilter);
            evt.setCustomQFilters(filterList);
            final List<QFilter> filterList2;
            filterList2 = new ArrayList<>(2);
            filterList2.add(new QFilter("model", "=", getDMModelId()));
            filterList2.add(permqFilter);
            // Applies the same two filters to the list's tree so its nodes match the rows. This
            // cast requires the F7 to open a ListShowParameter.
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }

    /**
     * For dynamically built pages, finds the element whose sign equals the requested control key
     * and lets the helper create the control. Keys with no element fall through to the default
     * behaviour.
     */
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (Objects.isNull(c)) {
                return;
            }
            Long dmModelId = getDMModelId();
            AnalysisCommonOperateHelper.getControl(e, c, dmModelId, this.getView(), this.getModel(), this.getPageCache(),  this, this, null);
        }
    }

    /**
     * Parses the dataset once from the "data" form parameter and fills hiddenDim and rowColDim.
     * Event parameters take priority; their "dim" members are sorted by rptDimType. Template
     * sources without event parameters read the template area instead. Any other case leaves both
     * sets empty.
     */
    private DatasetDto getDto() {
        if (Objects.nonNull(dto)) {
            return dto;
        }
        dto = JSON.parseObject(this.getFormCustomParam("data").toString(), new TypeReference<DatasetDto>() {
        }, new Feature[0]);
        hiddenDim = Sets.newHashSetWithExpectedSize(8);
        rowColDim = Sets.newHashSetWithExpectedSize(8);
        if (StringUtils.isNotBlank(dto.getEventParams())) {
            JSONObject jsonObject = JSON.parseObject(dto.getEventParams());
            List<Map<String, String>> members = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String, String>>>() {
            }, new Feature[0]);
            if (Objects.nonNull(members)) {
                members.forEach(member ->{
                    if (RPTDimType.HIDDEN.getValue().equals(member.get("rptDimType"))) {
                        hiddenDim.add(member.get(SHORTNUMBER));
                    } else if (RPTDimType.ROWCOL.getValue().equals(member.get("rptDimType"))) {
                        rowColDim.add(member.get(SHORTNUMBER));
                    }
                });
            }
        } else if (DataSrcTypeEnum.isTemplate(dto.getDataSrcType())) {
            Map<String, Object> temp = BCMMsServiceHelper.getAreaByTemplateId(dto.getTemplateId());
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            // Indexes the model's dimensions by number so that the template's hidden dimension
            // numbers can be turned into short numbers. Collectors.toMap throws
            // IllegalStateException if two dimensions share a number.
            Map<String, DimensionInfo> dimMap = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType()).getDim().getDimList().stream().collect(
                    Collectors.toMap(DimensionInfo::getNumber, Function.identity())
            );
            List<Map<String, Object>> hideDimList = JSON.parseObject(JSON.toJSONString(temp.get("hideDim")), new TypeReference<List<Map<String, Object>>>() {
            }, new Feature[0]);
            hideDimList.forEach(dim -> hiddenDim.add(dimMap.get(dim.get("dimNumber").toString()).getShortNumber()));
            // The area "hasDim" has no row/column extension. Any other area looks up its
            // row/column short numbers in the template's "extendsMap".
            if (!dto.getArea().equals("hasDim")) {
                Map<String, Set<String>> extendMap = JSON.parseObject(JSON.toJSONString(temp.get("extendsMap"))
                        , new TypeReference<Map<String, Set<String>>>() {},new Feature[0]);
                rowColDim.addAll(extendMap.get(dto.getArea()));
            }
        }
        return dto;
    }

    /**
     * Rebuilds every grid row. It first records each row's cur flag by dimension number, keeping
     * the first on duplicates, then fills rows by source type. For model sources on first build of
     * an existing dataset, it restores offsets and scopes from the stored expression. Finally it
     * sets offset and scoped column visibility.
     */
    private void buildParams(DatasetDto dto, boolean saveOldStatus) {
        EntryGrid entryentity = this.getControl(ENTRYENTITY);
        // Clears per-row grid state before the rows are replaced, so enable rules from the
        // previous rows do not carry over to new row indexes.
        entryentity.clearEntryState();
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        Map<String, Boolean> shortNumToOldStatus = entryEntities.stream().collect(
                Collectors.toMap(entry -> (String) entry.get(DIMNUMBER), entry -> (Boolean) entry.get(CUR), (k1, k2) -> k1));
        // The old flags are captured above because this clear discards the rows they come from.
        entryEntities.clear();
        String sourceFrom = dto.getDataSrcType();
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)
                || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom)
                || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)
                || DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
            // ISC metadata, BCM ISC metadata, voucher and CSV sources list columns; every other
            // source lists dimensions.
            setICSParam(entryEntities, saveOldStatus, shortNumToOldStatus);
        } else {
            setDIMParam(entryentity, entryEntities, saveOldStatus, shortNumToOldStatus, sourceFrom, dto);
        }
        Map<String, String> offsetKeyMaps = Maps.newHashMapWithExpectedSize(12);
        Map<String, String> scopedKeyMaps = Maps.newHashMapWithExpectedSize(12);
        // Offset reload runs only for merge, report and EB model sources, and only on the initial
        // build, so a variable change never overwrites the user's edits.
        if (allowedOffset() && !saveOldStatus) {
            String dataSrcType = dto.getDataSrcType();
            if (dto.getId() != null) {//数据集 编辑 才有这东西
                DatasetDto dbDataSetDto = DatasetUtil.getSingleDataSetDto(dto.getId());
                String oldExNumber = dbDataSetDto.getExtendsModelNumber();
                String newExNumber = dto.getExtendsModelNumber();
                // key 回显 offsetOrScoped
                DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
                Map<String, String> shortNumberMap = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType()).getDim().getDimList().stream().collect(
                        Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getShortNumber)
                );
                // The stored expression is reused only when the data source type and extension
                // model number match the saved dataset. A null new number is compared as "".
                if (dbDataSetDto != null
                        && StringUtils.equals(dbDataSetDto.getDataSrcType(), dataSrcType)
                        && StringUtils.equals(oldExNumber, newExNumber == null ? "" : newExNumber)) {
                    String expression = dbDataSetDto.getExpression();
                    // Each chunk splits once on the first dot. "P.{-1;-2}" gives offsets "-1;-2",
                    // "Y.{$Cur.x}" gives scope "x", and "P.{-1}" gives offset "-1". An unbraced
                    // member other than "$cur" is taken as an offset when validCur accepts it.
                    String[] split = expression.split(",");
                    for (String chunk : split) {
                        String[] split1 = chunk.split("\\.", 2);
                        if (split1.length >= 2) {//value 才生效
                            Pair<Boolean, String> iscur = curMap == null ? null : curMap.get(split1[0]);
                            // In from-list mode the map is built here from the stored chunks. Any
                            // member containing "$cur", other than "$curs" or "{$curs}", marks its
                            // dimension with p1=false, using the dimension key as the name.
                            // Lowercasing with Locale.ENGLISH keeps the match independent of the
                            // user's locale.
                            if (isFromList() ) {//多维数据集根据item 判断
                                if (curMap == null) {
                                    curMap = new HashMap<>(12);
                                }
                                String msMStr = split1[1].toLowerCase(Locale.ENGLISH);
                                if (!"$curs".equals(msMStr) && !"{$curs}".equals(msMStr)  && msMStr.contains("$cur")) {
                                    iscur = new Pair<>(false, split1[0]);
                                    curMap.put(split1[0], iscur);
                                }
                            }
                            // Only dimensions whose pair has p1 false get offsets or scopes
                            // restored.
                            if (iscur != null && !iscur.p1) {
                                String ms = split1[1];
                                if (ms.startsWith("{") && ms.endsWith("}")) {
                                    String newMs = ms.replaceAll("^\\{|\\}$", "");
                                    String[] mms = newMs.split(";");
                                    if (mms.length > 1) {
                                        offsetKeyMaps.put(split1[0], newMs);
                                    } else {
                                        String[] split2 = newMs.split("\\.", 2);
                                        if (split2.length > 1) {
                                            scopedKeyMaps.put(split1[0], split2[1]);
                                        } else {
                                            offsetKeyMaps.put(split1[0], newMs);
                                        }
                                    }
                                } else if (!"$cur".equalsIgnoreCase(ms)
                                        && DmPeriodAndFyUtil.validCur(ms)) {
                                    offsetKeyMaps.put(split1[0], ms);
                                }
                            }
                        }
                    }
                }
            // Writes the restored values back to the matching rows. Offsets get commas again,
            // scoped "self" and cur checked; otherwise a stored scope is set with cur checked.
            DynamicObject[] dataEntities = entryentity.getEntryData().getDataEntitys();
            for (DynamicObject entity : dataEntities) {
                String dimnumber = entity.getString("dimnumber");
                if (isFromList()) {//多维数据集设置进去的dimnumber为number的值，需要转成shortNumber
                    dimnumber = shortNumberMap.get(dimnumber);
                }
                // Outside from-list mode, rows already carry short numbers, so the map lookup
                // works directly.
                Pair<Boolean, String> iscur = curMap == null ? null : curMap.get(dimnumber);
                if (iscur != null && !iscur.p1) {
                    String offSetStr = offsetKeyMaps.get(dimnumber);
                    if (StringUtils.isNotEmpty(offSetStr)) {
                        entity.set(OFFSET, offSetStr.replace(";", ","));
                        entity.set(SCOPED, "self");
                        entity.set(CUR, true);
                    } else {
                        String scopedStr = scopedKeyMaps.get(dimnumber);
                        if (StringUtils.isNotEmpty(scopedStr)) {
                            entity.set(SCOPED, scopedStr);
                            entity.set(CUR, true);
                        }
                    }
                }
            }
            }
        }
        // Visibility follows allowedOffset on every rebuild, not only the initial one.
        List<FieldEdit> fieldEdits = entryentity.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            if (OFFSET.equals(fieldEdit.getFieldKey()) || SCOPED.equals(fieldEdit.getFieldKey())) {
                fieldEdit.setVisible(fieldEdit.getFieldKey(), allowedOffset());
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * From-list mode lists every data column except the value columns, checking cur or curs from
     * the stored expression. Otherwise it lists the "custom" properties of the event parameters,
     * skipping those covered by a selected variable or named in the parent's "metanumtype" cache.
     */
    private void setICSParam(DynamicObjectCollection entryEntities, boolean saveOldStatus, Map<String, Boolean> shortNumToOldStatus) {
        if (isFromList()) {
            String data = dto.getData();
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            // Value columns are measures, not parameters, so they never get a row.
            Set<String> valueSet = getValueSet(dto.getValue());
            Set<String> curSet = Sets.newHashSetWithExpectedSize(16);
            Set<String> cursSet = Sets.newHashSetWithExpectedSize(16);
            buildCurSet(curSet, cursSet, dto.getExpression());
            for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                String number = column.getNumber();
                if (valueSet.contains(number)) {
                    continue;
                }
                DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set(DIM, column.getName());
                entryEntity.set(DIMNUMBER, column.getNumber());
                if (curSet.contains(number)) {
                    entryEntity.set(CUR, true);
                }
                if (cursSet.contains(number)) {
                    entryEntity.set(CURS, true);
                }
            }
            return;
        }
        String eventParams = dto.getEventParams();
        JSONObject jsonObject = JSON.parseObject(eventParams);
        List<DatasetPropertyVo> datas = JSON.parseObject(
                jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
                }, new Feature[0]
        );
        String expression = dto.getTempExpression();
        List<String> iscNums = Lists.newArrayListWithExpectedSize(10);
        // Temp expression "A.$Cur,B.$Curs" gives the chunks "A.$Cur" and "B.$Curs", so row A
        // starts with cur and row B with curs. The contains checks below accept either
        // capitalisation of the suffix.
        if (kd.bos.util.StringUtils.isNotEmpty(expression)) {
            if (expression.contains(",")) {
                //ICS取数当前期时的赋值在这里
                String[] iscSplits = expression.split(",");
                iscNums = Arrays.asList(iscSplits);
            } else {
                iscNums.add(expression);
            }
        }
        Set<String> metaNumTypeList = Sets.newHashSetWithExpectedSize(1);
        // The exclusion list comes from the parent form's page cache, so a form opened without a
        // parent excludes nothing here.
        if (Objects.nonNull(this.getView().getParentView())) {
            String metaNumTypeCache = this.getView().getParentView().getPageCache().get("metanumtype");
            if (kd.bos.util.StringUtils.isNotEmpty(metaNumTypeCache)) {
                metaNumTypeList = SerializationUtils.fromJsonString(metaNumTypeCache, Set.class);
            }
        }
        Set<String> deficiency = getSelectVarDims(dto);
        for (DatasetPropertyVo customProperty : datas) {
            String number = customProperty.getNumber();
            if (!deficiency.contains(number) && !metaNumTypeList.contains(number)) {
                DynamicObject entryEntity = entryEntities.addNew();
                List<DatasetFilterVo> filters = customProperty.getFilters();
                String name = customProperty.getName();
                entryEntity.set(DIM, name);
                entryEntity.set(DIMNUMBER, number);
                // A property that already has filters always starts with cur unchecked, whatever
                // the expression says.
                if (filters.size() > 0) {
                    entryEntity.set(CUR, false);
                } else {
                    if (iscNums.contains(number + ".$Cur") || iscNums.contains(number + ".$cur")) {
                        entryEntity.set(CUR, true);
                    } else if (iscNums.contains(number + ".$Curs") || iscNums.contains(number + ".$curs")) {
                        entryEntity.set(CURS, true);
                    } else {
                        // Precedence is (saveOldStatus && known) ? old : false, so a first build
                        // always starts unchecked.
                        boolean status = saveOldStatus && shortNumToOldStatus.containsKey(number) ?
                                shortNumToOldStatus.get(number) : false;
                        entryEntity.set(CUR, status);
                    }
                }
            }
        }
    }

    /**
     * Sorts each comma chunk that holds a cur variable into cursSet or curSet by the text before
     * the dot ahead of the first "$". For example, "amount.$Cur" gives "amount". Chunks without a
     * dot directly before "$" are cut one character short.
     */
    private void buildCurSet(Set<String> curSet, Set<String> cursSet, String expression) {
        if (StringUtils.isBlank(expression)) {
            return;
        }
        for (String s : expression.split(",")) {
            int index = s.indexOf("$");
            if (DatasetSpecialVarHelper.isContainCurVar(s)) {
                if (DatasetSpecialVarHelper.isContainCursVar(s)) {
                    cursSet.add(s.substring(0, index - 1));
                } else {
                    curSet.add(s.substring(0, index - 1));
                }
            }
        }
    }

    /**
     * Splits a comma list, dropping blank entries; "a,,b" gives {a, b}. Blank input returns an
     * immutable empty set.
     */
    private Set<String> getValueSet(String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptySet();
        }
        Set<String> returnSet = Sets.newHashSetWithExpectedSize(16);
        for (String s : value.split(",")) {
            if (StringUtils.isNotBlank(s)) {
                returnSet.add(s);
            }
        }
        return returnSet;
    }

    /**
     * From-list mode creates one row per stored chunk whose prefix is a model short number,
     * storing the full number in the row. Data columns marked CUR or CURS are also added.
     * Otherwise rows come from grouped "dim" members, then "custom" fields, then curMap entries.
     * index counts the rows added, so it must match the grid row for enable rules.
     */
    private void setDIMParam(EntryGrid entryentity, DynamicObjectCollection entryEntities, boolean saveOldStatus, Map<String, Boolean> shortNumToOldStatus, String sourceFrom, DatasetDto dto) {
        if (isFromList()) {
            String expression = dto.getExpression();
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            Map<String, DimensionInfo> shortNumberMap = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType())
                    .getDim().getDimList().stream()
                    .collect(Collectors.toMap(DimensionInfo::getShortNumber, Function.identity()));
            int index = 0;
            for (String s : expression.split(",")) {
                if (s.contains(".")) {
                    String[] dimAndMember = DatasetExpressionHelper.splitDimAndMemb(s);
                    String dim = dimAndMember[0];
                    if (shortNumberMap.containsKey(dim)) {
                        DimensionInfo dimensionInfo = shortNumberMap.get(dim);
                        DynamicObject entryEntity = entryEntities.addNew();
                        entryEntity.set(DIM, dimensionInfo.getName());
                        entryEntity.set(DIMNUMBER, dimensionInfo.getNumber());

                        String member = dimAndMember[1];
                        // The curs test runs first so that a "$Curs" member is not taken as
                        // "$Cur".
                        if (DatasetSpecialVarHelper.isContainCursVar(member)) {
                            entryEntity.set(CURS, true);
                        } else if (DatasetSpecialVarHelper.isContainCurVar(member)) {
                            entryEntity.set(CUR, true);
                        } else {
                            entryEntity.set(CUR, false);
                        }
                        setOneRowSelectEnable(dimensionInfo.getNumber(), entryentity, index);
                        index++;
                    }
                }
            }
            if (!DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType()) && StringUtils.isNotBlank(dto.getData())) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(dto.getData(), DatasetDataVo.class);
                for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                    if (ColumnParamTypeEnum.CUR.getCode() == column.getParamType()) {
                        // Column rows are added after the dimension rows without advancing index
                        // and without enable rules.
                        DynamicObject entryEntity = entryEntities.addNew();
                        entryEntity.set(DIM, column.getName());
                        entryEntity.set(DIMNUMBER, column.getNumber());
                        entryEntity.set(CUR, true);
                    }
                    if (ColumnParamTypeEnum.CURS.getCode() == column.getParamType()) {
                        DynamicObject entryEntity = entryEntities.addNew();
                        entryEntity.set(DIM, column.getName());
                        entryEntity.set(DIMNUMBER, column.getNumber());
                        entryEntity.set(CURS, true);
                    }
                }
            }
            return;
        }
        String eventParams = dto.getEventParams();
        Map<String, Pair<Boolean, String>> curMap = getCurMap();
        if (Objects.isNull(curMap)) {
            curMap = Maps.newHashMapWithExpectedSize(1);
        }

        JSONObject jsonObject = JSON.parseObject(eventParams);
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"),
                new TypeReference<List<Map<String, String>>>() {
                }, new Feature[0]);
        List<Map<String, String>> customs = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<Map<String, String>>>() {
        }, new Feature[0]);
        // Leaves out "SourceEntity" and row/column dimensions. groupingBy then produces one row
        // per short number, even when several members share it.
        List<Map<String, String>> dimNumbers = sm.stream().filter(v -> !"SourceEntity".equals(v.get(DIMNUMBER))
                && !rowColDim.contains(v.get(SHORTNUMBER))).collect(Collectors.toList());
        Map<String, List<Map<String, String>>> map = dimNumbers.stream().collect(Collectors.groupingBy(t -> t.get("shortNumber")));
        Set<String> deficiency = getSelectVarDims(dto);
        int index = 0;
        for (List<Map<String, String>> member : map.values()) {
            String name = member.get(0).get("dimName");
            String sign = member.get(0).get("shortNumber");
            // Dimensions covered by a selected variable get no row; the variable's "$num$" token
            // takes their place in the expression.
            if (deficiency.contains(sign)) {// 如果有排除
                continue;
            }
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set(DIM, name);
            entryEntity.set(DIMNUMBER, sign);
            boolean status = saveOldStatus && shortNumToOldStatus.containsKey(sign) ? shortNumToOldStatus.get(sign) : false;
            entryEntity.set(CUR, status);
            setOneRowSelectEnable(sign, entryentity, index);
            index++;
        }

        // CM_TEMPLATE sources list no custom fields. Others skip "FMONEY" and the numbers in the
        // parent's "extendnumbertype" cache.
        if (!DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dto.getDataSrcType())) {
            Set<String> extendNumTypeList = Sets.newHashSetWithExpectedSize(1);
            if (customs.size() > 0 && Objects.nonNull(this.getView().getParentView())) {
                String extendNumTypeCache = this.getView().getParentView().getPageCache().get("extendnumbertype");
                if (kd.bos.util.StringUtils.isNotEmpty(extendNumTypeCache)) {
                    extendNumTypeList = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
                }
            }
            for (Map<String, String> custom : customs) {
                String name = custom.get("name");
                String number = custom.get("number");
                if (extendNumTypeList.contains(number) || "FMONEY".equals(number)) {
                    continue;
                }
                boolean status = saveOldStatus && shortNumToOldStatus.containsKey(number) ? shortNumToOldStatus.get(number) : false;
                // param 增加 source 属性 区分 扩展模型与数据集 原生的字段。
                String source = custom.get("source");
                // Only fields whose source is "extend" are checked against the variable
                // exclusions. Those with paramType "1" start checked even on a first build.
                if (kd.bos.util.StringUtils.isNotEmpty(source) && "extend".equals(source)) {
                    String paramType = custom.get("paramType");
                    if (deficiency.contains(number)) {// 如果有排除
                        continue;
                    }
                    if ("1".equals(paramType)) {
                        status = true;
                    }
                }
                DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set(DIM, name);
                entryEntity.set(DIMNUMBER, number);
                entryEntity.set(CUR, status);
                setOneRowSelectEnable(number, entryentity, index);
                index++;
            }
        }
        // curMap rows default to checked on a first build. Enable rules are applied only when p1
        // is true, so dimensions added by buildParams' from-list map stay freely editable.
        for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
            if (deficiency.contains(entry.getKey())) {// 如果有排除
                continue;
            }
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set(DIM, entry.getValue().p2);
            entryEntity.set(DIMNUMBER, entry.getKey());
            boolean status = saveOldStatus && shortNumToOldStatus.containsKey(entry.getKey()) ? shortNumToOldStatus.get(entry.getKey()) : true;
            if (!DataSrcTypeEnum.isTemplate(dto.getDataSrcType()) && status && !DEFAULT_CUR_MAP.contains(entry.getKey())) {
                status = false; //模型默认只把组织、年、期间维度的当前期设置为true
            }
            entryEntity.set(CUR, status);
            if (entry.getValue().p1) {
                setOneRowSelectEnable(entry.getKey(), entryentity, index);
            }
            index++;
        }
    }


    /**
     * Disables checkboxes by source type, and only ever disables them. Template sources block curs
     * on every row except "E", and block cur on curMap or hidden dimensions. A merge model with a
     * valid extension model blocks curs on "AT" and "BP". CM_TEMPLATE_NEW blocks curs everywhere
     * and cur on curMap dimensions.
     */
    private void setOneRowSelectEnable(String dimShortNum, EntryGrid entryentity, int index) {
        if (DataSrcTypeEnum.isTemplate(dto.getDataSrcType())) {
            if (!"E".equals(dimShortNum)) {
                entryentity.getView().setEnable(Boolean.FALSE, index, CURS);
                if (getCurMap().containsKey(dimShortNum)) {
                    entryentity.getView().setEnable(Boolean.FALSE, index, CUR);
                }
                if (hiddenDim.contains(dimShortNum)) {
                    entryentity.getView().setEnable(Boolean.FALSE, index, CUR);
                }
            }

        } else if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dto.getDataSrcType()) && LongUtil.isvalidLong(dto.getExtendsModelId())) {
            if ("AT".equals(dimShortNum) || "BP".equals(dimShortNum)) {
                entryentity.getView().setEnable(Boolean.FALSE, index, CURS);
            }
        } else if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType())) { //清单sql取数模式不支持动态期间
            entryentity.getView().setEnable(Boolean.FALSE, index, CURS);
            if (getCurMap().containsKey(dimShortNum)) {
                entryentity.getView().setEnable(Boolean.FALSE, index, CUR);
            }
        }
    }

    /**
     * Dimensions covered by the selected variables; setDIMParam, setICSParam and buildExpression
     * leave these out.
     */
    private Set<String> getSelectVarDims(DatasetDto dto) {
        return getSelectVar(dto, "dimShortNum");
    }

    /**
     * Numbers of the selected variables, written into expressions as "$number$" tokens.
     */
    private Set<String> getSelectVarNums(DatasetDto dto) {
        return getSelectVar(dto, "number");
    }

    /**
     * For each selected id, parses that variable's JSON array from varMap and collects the given
     * field. With selection ",12," and varMap {"12": [{"dimShortNum":"D","number":"v"}]}, it gives
     * {D} for "dimShortNum" and {v} for "number". Empty ids from stray commas are skipped. A
     * missing varMap or no selection gives an empty set.
     */
    private Set<String> getSelectVar(DatasetDto dto, String filedName) {
        Map<String, String> varMap = dto.getVarMap();
        Object selectIds = this.getModel().getValue(VAR_SELECT);
        if (Objects.isNull(varMap)
                || varMap.isEmpty()
                || Objects.isNull(selectIds)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<String> varDims = Sets.newHashSetWithExpectedSize(varMap.size());

        String[] ids = ((String)selectIds).split(",");
        for (String id : ids) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            String oneVarString = varMap.get(id);
            JSON.parseArray(String.valueOf(oneVarString)).forEach(oneVar -> varDims.add(((JSONObject) oneVar).getString(filedName)));
        }
        return varDims;
    }

    /**
     * 过滤 扩展字段
     */
    private Set<String> filterSelectVar(DatasetDto dto) {
        Map<String, String> varMap = dto.getVarMap();
        Object selectIds = this.getModel().getValue(VAR_SELECT);
        if (Objects.isNull(varMap)
                || varMap.isEmpty()
                || Objects.isNull(selectIds)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<String> varNums = Sets.newHashSetWithExpectedSize(varMap.size());

        String[] ids = ((String)selectIds).split(",");
        // 获取扩展字段. 过滤掉 selectVar 中的扩展字段
        String extendValue = dto.getValue();
        String[] extendValarr = extendValue.split(",");
        List<String> extendValueList = Arrays.asList(extendValarr);
        for (String id : ids) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            String oneVarString = varMap.get(id);
            JSONArray varArray = JSON.parseArray(String.valueOf(oneVarString));
            for (Object varObject : varArray) {
                JSONObject var = (JSONObject) varObject;
                String dimShortNum = var.getString("dimShortNum");
                if (extendValueList.contains(dimShortNum)) {//扩展字段 跳过
                    continue;
                }
                varNums.add(var.getString("number"));
            }
        }
        return varNums;
    }

    /**
     * Joins dimension chunks and "$var$" tokens with commas. From-list mode rewrites the stored
     * chunks from the grid flags and syncs column paramTypes into dto data. Other modes delegate
     * to DatasetUtil.buildExpression over the visible dimensions. A trailing comma is trimmed, and
     * no content gives "".
     */
    private String buildExpression(DatasetDto dto, Map<String, Set<String>> allCurKeys) {
        Map<String, Map<String, String>> allCurOffsetKeys = getAllCurOffsetKeys();
        Map<String, String> offsetMap = allCurOffsetKeys.get(OFFSET);
        Map<String, String> scopedMap = allCurOffsetKeys.get(SCOPED);
        StringBuilder sb = new StringBuilder();
        if (isFromList()) {
            Set<String> curKey = Objects.nonNull(allCurKeys) ? allCurKeys.get(CUR) : Collections.emptySet();
            Set<String> cursKey = Objects.nonNull(allCurKeys) ? allCurKeys.get(CURS) : Collections.emptySet();
            String data = dto.getData();
            DatasetDataVo datasetDataVo = new DatasetDataVo();
            if (StringUtils.isNotBlank(data)) {
                datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
                }, new Feature[0]);
            }
            if (isDim(dto.getDataSrcType())) {
                DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
                Map<String, String> shortNumberMap = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType())
                        .getDim().getDimList().stream()
                        .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));
                String[] exps = dto.getExpression().split(",");
                for (String exp : exps) {
                    // Blank chunks and chunks ending in "$", which are variable tokens, are copied
                    // unchanged.
                    if (StringUtils.isBlank(exp) || exp.endsWith("$")) {
                        sb.append(exp).append(",");
                    } else {
                        String[] split1 = DatasetExpressionHelper.splitDimAndMemb(exp);
                        String dimNum = split1[0];
                        // From-list rows store full numbers, so the chunk's short number is mapped
                        // to a full number before lookup; unknown prefixes fall back to
                        // themselves.
                        String number = shortNumberMap.getOrDefault(dimNum, dimNum);
                        if (curKey.contains(number)) {

                            // For a cur row with short number D, no offset or scope gives
                            // "D.$Cur". Offsets "-1,-2" give "D.{-1;-2}", and scope "s" gives
                            // "D.{$Cur.s}". Offsets take precedence over a scope.
                            if (StringUtils.isEmpty(offsetMap.get(number)) && StringUtils.isEmpty(scopedMap.get(number))) {
                                sb.append(dimNum).append(".").append("$Cur").append(",");
                            } else if (StringUtils.isNotEmpty(offsetMap.get(number))) {
                                String replace = offsetMap.get(number).replace(",", ";");
                                sb.append(dimNum).append(".").append("{").append(replace).append("},");
                            } else {
                                String scope = scopedMap.get(number);
                                if (StringUtils.isNotEmpty(scope)) {
                                    sb.append(dimNum).append(".{").append("$Cur")
                                            .append(".").append(scope).append("},");
                                }
                            }
                        } else if (cursKey.contains(number)) {
                            sb.append(dimNum).append(".").append("$Curs").append(",");
                        } else {
                            // An unchecked row whose chunk held a cur variable becomes "D.$All".
                            // Any other chunk is kept verbatim, so fixed members survive.
                            if (DatasetSpecialVarHelper.isContainCurVar(exp)) {
                                sb.append(dimNum).append(".").append("$All").append(",");
                            } else {
                                sb.append(exp).append(",");
                            }
                        }
                    }
                }
                // Marks columns whose number is checked, then stores the updated JSON in dto data.
                // Columns not checked keep their existing paramType.
                if (!CollectionUtils.isEmpty(datasetDataVo.getColumns())) {
                    for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                        if (curKey.contains(column.getNumber())) {
                            column.setParamType(ColumnParamTypeEnum.CUR.getCode());
                        } else if (cursKey.contains(column.getNumber())) {
                            column.setParamType(ColumnParamTypeEnum.CURS.getCode());
                        }
                    }
                    dto.setData(JSON.toJSONString(datasetDataVo));
                }
            } else {
                // Non-dimensional from-list sources emit all cur keys, then all curs keys, in set
                // iteration order.
                curKey.forEach(t -> sb.append(t).append(".").append("$Cur").append(","));
                cursKey.forEach(t -> sb.append(t).append(".").append("$Curs").append(","));
                if (!CollectionUtils.isEmpty(datasetDataVo.getColumns())) {
                    for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                        if (curKey.contains(column.getNumber())) {
                            column.setParamType(ColumnParamTypeEnum.CUR.getCode());
                        } else if (cursKey.contains(column.getNumber())) {
                            column.setParamType(ColumnParamTypeEnum.CURS.getCode());
                        }
                    }
                    dto.setData(JSON.toJSONString(datasetDataVo));
                }
            }
        } else {
            JSONObject jsonObject = JSON.parseObject(dto.getEventParams());
            List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String, String>>>() {
            }, new Feature[0]);
            List<Map<String, String>> dimNumbers = sm.stream().filter(v -> !"SourceEntity".equals(v.get(DIMNUMBER))).collect(Collectors.toList());
            Set<String> selectDimsInVar = getSelectVarDims(dto);
            // Leaves out source-entity, variable-covered and row/column dimensions, groups members
            // by short number, and lets DatasetUtil assemble the chunks from the grid flags and
            // offsets.
            Map<String, List<Map<String, String>>> map = dimNumbers.stream().filter(t -> !selectDimsInVar.contains(t.get(SHORTNUMBER)) && !RPTDimType.ROWCOL.getValue().equals(t.get("rptDimType"))).collect(Collectors.groupingBy(t -> t.get(SHORTNUMBER)));
            String expression = DatasetUtil.buildExpression(map, allCurKeys, allCurOffsetKeys, true);
            if (StringUtils.isNotBlank(expression)) {
                sb.append(expression).append(",");
            }
        }
        Long extendModelId = dto.getExtendsModelId();
        Set<String> varNums = getSelectVarNums(dto);
        // With a valid extension model, variables tied to extension fields get no token.
        if (LongUtil.isValidLong(extendModelId)) {
            varNums = filterSelectVar(dto);
        }
        varNums.forEach(num -> {
            sb.append("$").append(num).append("$").append(",");
        });
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * <p>
     *  判断数据集类型是否为按维度取数的数据源
     * </p>
     */
    private boolean isDim(String dataSrcType) {
        // Seven source types count as dimensional; any other value, including null, returns false.
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSrcType)) {
            return true;
        } else if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dataSrcType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only delegates to the superclass; the OK button is handled in click.
     */
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);

    }


    private boolean checkPerm() {
        // A "dataset" parameter equal to the string "true" marks the form read-only and blocks
        // saving; any other string value permits it.
        String isReadOnly = (String) this.getFormCustomParam(getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        }
        return true;
    }

    /**
     * Handles OK. It stores the view status name for the operation log, rebuilds the dto with
     * scope "1", stops with a tip if read-only, validates, then edits or creates. Last, it
     * notifies the parent and closes the form.
     */
    public void click(final EventObject evt) {
        super.click(evt);
        String operateName = this.getView().getFormShowParameter().getStatus().name();
        this.getPageCache().put("operation_log_name", operateName);
        DatasetDto dto = buildDto();
        dto.setScope("1");
        if (!checkPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DatasetSingleEditPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        DatasetUtil.checkCondition(dto);
        // Member and extension validation is skipped for metadata sources and for CM_TEMPLATE_NEW;
        // the latter gets checkSameApp instead.
        if (!DataSetDisplayUtil.isMetadtaSrcType(dto) && !DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType())) {
            this.validDto(dto, StringUtils.isNotEmpty(dto.getExtendsModelNumber()), checkMemberNum(dto));
        }
        if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType())) {
            checkSameApp(dto);
        }
        // A dataset is edited only when it has an id and is not a copy. A copy is built from the
        // source dataset's data and checked as a new dataset with id "0".
        if (!Objects.isNull(dto.getId()) && !(Boolean) getFormCustomParam(ISCOPY)) {
            editDataset(dto);
        } else {
            String datasetId = (String) getFormCustomParam("dataset_id");
            if((Boolean) getFormCustomParam(ISCOPY)) {
                DatasetUtil.buildManageVo(dto,LongUtil.toLong(datasetId));
                datasetId = "0";
            }
            // A "dataset_id" of the string "null" is passed as 0, the same id copies use.
            DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), Objects.equals("null",datasetId) ?0L:LongUtil.toLong(datasetId));
            initDataset(dto);
        }
        // The success message is shown on the parent view, obtained without plugins, and
        // sendFormAction pushes it to the client before this form closes.
        IFormView view = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin", new Object[0]));
        this.getView().sendFormAction(view);
        this.getView().close();
    }

    /**
     * Returns false only when a dimension number is set without a member number; the result is
     * passed to validDto.
     */
    private boolean checkMemberNum(DatasetDto dto) {
        if (StringUtils.isBlank(dto.getDimNum())) {
            return true;
        }
        if (StringUtils.isBlank(dto.getMemberNum())) {
            return false;
        }
        return true;
    }

    /**
     * Without the CURMAP parameter, returns the cached field, which starts as an immutable empty
     * map. In from-list mode it rebuilds a map from the stored expression on every call without
     * caching it. Otherwise it parses the parameter's JSON into the field each call.
     */
    private Map<String, Pair<Boolean, String>> getCurMap(){
        if(Objects.isNull(this.curMap)){
            this.curMap = Collections.emptyMap();
        }
        if(Objects.nonNull(getFormCustomParam(CURMAP))){
            if (isFromList()) {
                Map<String, Pair<Boolean, String>> curMap = Maps.newHashMap();
                DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
                Map<String, DimensionInfo> shortNumberMap = new ModelStrategyEx(dto.getDataSrcId(), modelType.getType())
                        .getDim().getDimList().stream()
                        .collect(Collectors.toMap(DimensionInfo::getShortNumber, Function.identity()));
                String expression = dto.getExpression();
                for (String s : expression.split(",")) {
                    if (s.contains(".")) {
                        String[] dimAndMember = DatasetExpressionHelper.splitDimAndMemb(s);
                        String dim = dimAndMember[0];
                        if (shortNumberMap.containsKey(dim)) {
                            String member = dimAndMember[1];
                            // Marks each stored dimension whose member holds a cur variable with
                            // p1=true and the model's dimension name.
                            if (DatasetSpecialVarHelper.isContainCurVar(member)) {
                                curMap.put(dim, new Pair(true,shortNumberMap.get(dim).getName()));
                            }
                        }
                    }
                }
                return curMap;
            }
            this.curMap = JSON.parseObject(getFormCustomParam(CURMAP).toString(),new TypeReference<Map<String, Pair<Boolean, String>>>() {},new Feature[0]);
            return this.curMap;
        }
        return this.curMap;
    }

    /**
     * Writes number, name and category from the form into the cached dto. It then replaces its
     * saved expression: metadata sources update "metadata" columns and use getICSExpression, and
     * others update "extend" columns and use getExpression.
     */
    private DatasetDto buildDto() {
        DatasetDto dto = this.getDto();
        dto.setNumber((String) this.getModel().getValue("number"));
        dto.setName(this.getModel().getValue("name"));
        if (DataSetDisplayUtil.isMetadtaSrcType(dto)) {
            changeParamOrVarData("metadata");
            String expression = getICSExpression();
            dto.setExpression(expression);
        } else {
            changeParamOrVarData("extend");
            String expression = getExpression(dto, null);
            dto.setExpression(expression);
        }

        dto.setCategoryId((Long)this.getModel().getValue("category_id"));
        return dto;
    }

    /**
     * 把columns中数据的paramtype, varnum更新
     */
    private void changeParamOrVarData(String sourceNum) {
        // Updates only columns whose source equals sourceNum. A variable-covered column becomes
        // VARIABLE with the variable's number, a cur or curs column has its filters cleared and
        // gets that type, and any other matching column gets 0. dto data is rewritten only if at
        // least one column matched.
        Map<String, Set<String>> allCurKeys = getAllCurKeys();
        if (allCurKeys.isEmpty()) {
            return;
        }
        Set<String> curKey = allCurKeys.get(CUR);
        Set<String> cursKey = allCurKeys.get(CURS);
        Set<String> selectVars = getSelectVarDims(dto);
        String data = dto.getData();
        if(StringUtils.isBlank(data)){
            return;
        }
        DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
        }, new Feature[0]);
        List<DatasetPropertyVo> columnList = datasetDataVo.getColumns();
        Boolean existParamOrVar = Boolean.FALSE;
        for (DatasetPropertyVo datasetPropertyVo : columnList) {
            String columnnumber = datasetPropertyVo.getNumber();
            String source = datasetPropertyVo.getSource();
            if (sourceNum.equals(source)) {
                existParamOrVar = Boolean.TRUE;
                if (selectVars.contains(columnnumber)) {
                    Map<String, String> varMap = dto.getVarMap();
                    // Scans every variable in varMap; if several list the same dimShortNum, the
                    // one iterated last sets varNum.
                    for (Map.Entry<String, String> entry : varMap.entrySet()) {
                        String varInfo = entry.getValue();
                        JSONArray varJSONArray = JSON.parseArray(String.valueOf(varInfo));
                        Optional option = varJSONArray.stream().filter(var->((JSONObject)var).getString("dimShortNum").equals(columnnumber)).findAny();
                        if(option.isPresent()){
                            JSONObject varObject = (JSONObject) option.get();
                            String varNumber = varObject.getString("number");
                            datasetPropertyVo.setVarNum(varNumber);
                        }
                    }
                    datasetPropertyVo.setParamType(ColumnParamTypeEnum.VARIABLE.getCode());
                }else if (Objects.nonNull(curKey) && curKey.contains(columnnumber)) {
                    List<DatasetFilterVo> filters = Lists.newArrayListWithExpectedSize(1);
                    datasetPropertyVo.setFilters(filters);
                    datasetPropertyVo.setParamType(ColumnParamTypeEnum.CUR.getCode());
                }else if (Objects.nonNull(cursKey) && cursKey.contains(columnnumber)) {
                    List<DatasetFilterVo> filters = Lists.newArrayListWithExpectedSize(1);
                    datasetPropertyVo.setFilters(filters);
                    datasetPropertyVo.setParamType(ColumnParamTypeEnum.CURS.getCode());
                } else {
                    datasetPropertyVo.setParamType(0);
                }
            }
        }
        if (existParamOrVar) {
            dto.setData(JSON.toJSONString(datasetDataVo));
        }


    }

    /**
     * Emits "number.$Cur" or "number.$Curs" for checked columns in column order, then one chunk of
     * the selected "$v$" tokens. For example, A with cur, B with curs and variable v1 give
     * "A.$Cur,B.$Curs,$v1$".
     */
    private String getICSExpression() {
        Map<String, Set<String>> allCurKeys = getAllCurKeys();
        Set<String> curKey = allCurKeys.get(CUR);
        Set<String> cursKey = allCurKeys.get(CURS);
        List<String> curList = Lists.newArrayListWithExpectedSize(curKey.size());
        String data = dto.getData();
        JSONObject customInfo = JSONObject.parseObject(data);
        JSONArray columns = customInfo.getJSONArray("columns");
        columns.forEach(column -> {
            String number = ((JSONObject) column).getString("number");
            if (curKey.contains(number)) {
                curList.add(number + ".$Cur");
                ((JSONObject) column).remove("filters");
            }
            if (cursKey.contains(number)) {
                curList.add(number + ".$Curs");
            }
        });
        StringBuilder sb = new StringBuilder();
        getSelectVarNums(dto).forEach(num -> {
            sb.append("$").append(num).append("$").append(",");
        });
        // The comma-joined variable tokens go in as one element, so the outer join keeps a single
        // separator between them.
        if (sb.length() > 0) {
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            curList.add(sb.toString());
        }
        String expression = String.join(",", curList);
        return expression;
    }

    /**
     * Reads the grid's current rows into two sets keyed CUR and CURS. A row with both flags counts
     * as cur only. The map always has both keys, even when the sets are empty.
     */
    private Map<String, Set<String>> getAllCurKeys() {
        Map<String, Set<String>> allCurKeys = Maps.newHashMapWithExpectedSize(2);
        Set<String> curKey = Sets.newHashSetWithExpectedSize(16);
        Set<String> cursKey = Sets.newHashSetWithExpectedSize(16);
        allCurKeys.put(CUR, curKey);
        allCurKeys.put(CURS, cursKey);
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        DynamicObject[] dataEntities = entryEntity.getEntryData().getDataEntitys();
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getBoolean(CUR)) {
                curKey.add(dataEntity.getString(DIMNUMBER));
            } else if (dataEntity.getBoolean(CURS)) {
                cursKey.add(dataEntity.getString(DIMNUMBER));
            }
        }
        return allCurKeys;
    }

    /**
     * Collects offsets and scopes only for rows with cur checked. One leading and one trailing
     * comma are stripped, so ",-1,-2," is stored as "-1,-2".
     */
    private Map<String, Map<String, String>> getAllCurOffsetKeys() {
        //动态当前期 offset cur
        Map<String, Map<String, String>> allCurKeys = Maps.newHashMapWithExpectedSize(2);
        Map<String, String> offsetKeyMaps = Maps.newHashMapWithExpectedSize(12);
        Map<String, String> scopedKeyMaps = Maps.newHashMapWithExpectedSize(12);
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        DynamicObject[] dataEntities = entryEntity.getEntryData().getDataEntitys();
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getBoolean(CUR)) {
                if (dataEntity.get(OFFSET) != null) {
                    String offsetStr = dataEntity.getString(OFFSET).replaceAll("^,|,$", "");
                    offsetKeyMaps.put(dataEntity.getString(DIMNUMBER), offsetStr);
                }
                if (dataEntity.get(SCOPED) != null) {
                    scopedKeyMaps.put(dataEntity.getString(DIMNUMBER), dataEntity.getString(SCOPED));
                }
            }
        }
        allCurKeys.put(OFFSET, offsetKeyMaps);
        allCurKeys.put(SCOPED, scopedKeyMaps);
        return allCurKeys;
    }

    private void buildDetails(DatasetDto dto) {
        DatasetUtil.buildDetails(dto);
    }

    /**
     * New datasets take their category from the "categoryid" parameter. Edits lock the number and
     * reload the name. Copies reuse the number, append "_copy" to the source name and keep the
     * number editable. The category falls back to the parameter when the stored one is not valid,
     * and the permission class is loaded for datasets with an id.
     */
    private void buildBase(DatasetDto dto) {
        this.setValue("datasettype", dto.getType());
        Boolean isCopy = (Boolean)this.getFormCustomParam(ISCOPY);
        // isCopy is unboxed here, so the ISCOPY parameter must be set for every caller.
        if (!Objects.nonNull(dto.getId()) && !isCopy) {
            Object cid =this.getView().getFormShowParameter().getCustomParam("categoryid");
            if (cid != null) {
                Long categoryId = LongUtil.toLong(cid);
                this.getModel().setValue("category", categoryId);
            }
        } else {
            this.setValue("number", dto.getNumber());
            DynamicObject dataSet;
            if(!isCopy) {
                dataSet = DatasetDataReader.getDataSet(dto.getId());
                this.getView().setEnable(false, new String[]{"number"});
                this.setValue("name", dataSet.get("name"));
            } else {
                dataSet = DatasetDataReader.getDataSet(LongUtil.toLong(getFormCustomParam("dataset_id")));
                this.setValue("name", dataSet.get("name") + "_copy");
            }
            Long categoryId = dataSet.getLong("category.id");
            if (LongUtil.isValidLong(categoryId)) {
                this.getModel().setValue("category", categoryId);
            } else {
                categoryId = (Long)this.getView().getFormShowParameter().getCustomParam("categoryid");
                this.getModel().setValue("category", categoryId);
            }
        }

        this.getView().setEnable(false, new String[]{"datasettype"});

        if(Objects.nonNull(dto.getId())){
            DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", dto.getId(), getDMModelId(),
                    "fidmmodel", getBizAppId());
            if(permClassEntity != null){
                Long permClassId =permClassEntity.getLong("permclass.id");
                this.setValue("permclass", permClassId);
            }
        }
    }

    /**
     * Only the presence of the "isFromList" parameter matters; its value is never read.
     */
    private boolean isFromList() {
        return Objects.nonNull(getFormCustomParam("isFromList"));
    }

    /**
     * Fills the variable multi-select with items labelled "number name" whose value is the
     * variable id, the same ids getSelectVar splits. From-list mode finds variables by token in
     * the stored expression; otherwise it uses varMap keys, which must parse as longs. The control
     * is hidden when there are none.
     */
    private void buildVariable(DatasetDto dto) {
        MulComboEdit mul = this.getControl(VAR_SELECT);
        List<ComboItem> comboItem = new ArrayList<>();
        if (isFromList()) {
            String expression = dto.getExpression();
            Set<String> varNumberSet = Sets.newHashSetWithExpectedSize(16);
            Matcher var = VARIABLE_REGEX.matcher(expression);
            while (var.find()) {
                // Strips the surrounding dollars from each token, so "$v1$" becomes "v1".
                String varNumber = expression.substring(var.start() + 1, var.end() - 1);
                varNumberSet.add(varNumber);
            }
            if (!CollectionUtils.isEmpty(varNumberSet)) {
                List<Variable> variableList = VariableService.getVariables(getDMModelId(), varNumberSet, "1");
                variableList.forEach(variable -> comboItem.add(new ComboItem(new LocaleString(variable.getNumber() + " " + variable.getName()), String.valueOf(variable.getId(
                ))
                )));
                mul.setComboItems(comboItem);
            } else {
                this.getView().setVisible(false, VAR_SELECT);
            }
            return;
        }
        Map<String, String> varMap = dto.getVarMap();
        if (CollectionUtils.isEmpty(varMap)) {
            this.getView().setVisible(false, VAR_SELECT);
            return;
        }

        List<Long> varIds = varMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        List<Variable> variableList = VariableService.getVariables(getDMModelId(), varIds);
        variableList.forEach(variable -> comboItem.add(new ComboItem(new LocaleString(variable.getNumber() + " " + variable.getName()), String.valueOf(variable.getId()))));
        mul.setComboItems(comboItem);
    }


    public void setValue(final String key, final Object value) {
        this.getModel().setValue(key, value);
    }

    /**
     * Offsets and scopes are allowed only for merge, report and EB model sources, read from the
     * type afterCreateNewData cached.
     */
    public boolean allowedOffset() {
        String type = this.getView().getPageCache().get(DataSetModelType);
        if (StringUtils.equals(type, DataSrcTypeEnum.MERGE_MODEL.getType())
                || StringUtils.equals(type, DataSrcTypeEnum.RPT_MODEL.getType())
                || StringUtils.equals(type, DataSrcTypeEnum.EB_MODEL.getType())) {
            return true;
        }
        return false;
    }

    public void handleOffset() {
    }
}
