package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The services of datasets: reading, deleting and previewing them, their variables ("$number$" in
 * an expression: the global variables of the model, fidm_disc_variable with scope "1") and the
 * default members of their dimensions (far_dimdefaultvalue).
 */
public class DatasetServiceHelper {

    private static final Pattern VARIABLE = Pattern.compile("\\$([a-zA-Z0-9_\\-]+)\\$");

    /** The form that previews a dataset. */
    private static final String PREVIEW_FORM = "fidm_previewds_inh";

    /** The dataset (fidm_dataset) of an id; null when there is none. */
    public static DynamicObject getDataSetById(Long datasetId) {
        return DatasetDataReader.getDataSet(datasetId);
    }

    /** How a dataset is edited (its currentstyle); null when it is neither way. */
    public static DatasetStyleEnum getDatasetStyle(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "currentstyle", new QFilter[]{new QFilter("id", "=", datasetId)});
        if (dataset != null) {
            for (DatasetStyleEnum style : DatasetStyleEnum.values()) {
                if (style.getType().equals(dataset.getString("currentstyle"))) {
                    return style;
                }
            }
        }
        return null;
    }

    /** Deletes datasets with their sources, formulas and permission classes. */
    public static void deleteDataSet(Set<Long> datasetIds) {
        DeleteServiceHelper.delete("fidm_dataset_single", new QFilter[]{new QFilter("dataset", "in", datasetIds)});
        DeleteServiceHelper.delete("fidm_dataset_multivalue", new QFilter[]{new QFilter("dataset", "in", datasetIds)});
        DeleteServiceHelper.delete("fidm_permclassentity", new QFilter[]{new QFilter("entitynumber", "=", "fidm_dataset"),
                new QFilter("dataid", "in", datasetIds)});
        DeleteServiceHelper.delete("fidm_dataset", new QFilter[]{new QFilter("id", "in", datasetIds)});
    }

    /** Opens the preview of a saved dataset of a type (DataSetTypeEnum) in the model. */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, long modelId, long datasetId, String type) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PREVIEW_FORM);
        param.setParentPageId(view.getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("dmmodelid", String.valueOf(modelId));
        param.setCustomParam("dataset_id", datasetId);
        param.setCustomParam("type", type);
        param.setCloseCallBack(new CloseCallBack(plugin, PREVIEW_FORM));
        view.showForm(param);
    }

    /** The numbers of the variables in the dataset's expression. */
    public static Set<String> extractVariables(DatasetDto dto) {
        Set<String> numbers = new HashSet<>();
        if (dto.getExpression() != null) {
            Matcher matcher = VARIABLE.matcher(dto.getExpression());
            while (matcher.find()) {
                numbers.add(matcher.group(1));
            }
        }
        return numbers;
    }

    /**
     * The expression with each variable replaced by the default value of the global variable of
     * that number in the dataset's model; a variable the model does not have stays as it is.
     */
    public static String variableResolveOf(String expression, long datasetId) {
        if (expression == null) {
            return null;
        }
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "discmodel", new QFilter[]{new QFilter("id", "=", datasetId)});
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            DynamicObject variable = dataset == null ? null : QueryServiceHelper.queryOne("fidm_disc_variable", "defaultvalue", new QFilter[]{
                    new QFilter("model", "=", dataset.getLong("discmodel")), new QFilter("scope", "=", "1"),
                    new QFilter("number", "=", matcher.group(1))});
            String value = variable == null ? matcher.group() : variable.getString("defaultvalue");
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * The number of the default member set for a dimension (by id, its members in entity) of the
     * model; the current member "$Cur" when none is set. The default-value option and the short
     * number of the form do not change it.
     */
    public static String getDefaultMemberNumber(Long modelId, String defValue, String shortNumber, String entity, Long dimId) {
        DynamicObject row = QueryServiceHelper.queryOne("far_dimdefaultvalue", "member", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId)});
        DynamicObject member = row == null ? null : QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", row.getLong("member"))});
        return member == null ? DatasetSpecialVarHelper.CUR : member.getString("number");
    }

    /** The pattern of a dataset number: letters, digits and "_". */
    private static final Pattern NUMBER = Pattern.compile("^[a-zA-Z0-9_]+$");

    /** Refuses a dataset number of other characters than letters, digits and "_". */
    public static void checkDatasetNumberFormat(String number) {
        if (number == null || !NUMBER.matcher(number).matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能由英文字母、数字和下划线组成。", "DatasetServiceHelper_0", "epm-far-business"));
        }
    }

    /** Refuses a dataset number that another dataset (not of datasetId) of the model has. */
    public static void checkDatasetNumber(String number, Long modelId, long datasetId) {
        checkDatasetNumberFormat(number);
        if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("discmodel", "=", modelId),
                new QFilter("number", "=", number), new QFilter("id", "!=", datasetId)})) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”已存在。", "DatasetServiceHelper_1", "epm-far-business"), number));
        }
    }

    /** Saves a new dataset (fidm_dataset, enabled) with its source (fidm_dataset_single); sets its id. */
    public static void addDataset(DatasetDto dto, IDataModel model) {
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataset.set("creator", RequestContext.get().getCurrUserId());
        dataset.set("createtime", new Date());
        dataset.set("status", "1");
        dataset.set("scope", dto.getScope() == null ? "1" : dto.getScope());
        fillDataset(dataset, dto);
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        dto.setId(dataset.getLong("id"));
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        single.set("dataset", dto.getId());
        fillSingle(single, dto);
        SaveServiceHelper.save(new DynamicObject[]{single});
    }

    /** Saves the changes of a saved dataset and its source. */
    public static void editDataset(DatasetDto dto, IDataModel model) {
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(dto.getId(), "fidm_dataset");
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或已被删除。", "DatasetServiceHelper_2", "epm-far-business"));
        }
        fillDataset(dataset, dto);
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        DynamicObject single = DatasetDataReader.getSingleDS(dto.getId());
        if (single == null) {
            single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
            single.set("dataset", dto.getId());
        }
        fillSingle(single, dto);
        SaveServiceHelper.save(new DynamicObject[]{single});
    }

    private static void fillDataset(DynamicObject dataset, DatasetDto dto) {
        dataset.set("number", dto.getNumber());
        dataset.set("name", dto.getName());
        dataset.set("discmodel", dto.getDiscmodelId());
        dataset.set("category", dto.getCategoryId());
        dataset.set("type", dto.getType());
        dataset.set("datasrctype", dto.getDataSrcType());
        dataset.set("currentstyle", dto.getStyle() == null ? DatasetStyleEnum.QUERY.getType() : dto.getStyle());
        dataset.set("chapterid", dto.getChapterId() == null ? 0L : dto.getChapterId());
        dataset.set("modifier", RequestContext.get().getCurrUserId());
        dataset.set("modifytime", new Date());
    }

    private static void fillSingle(DynamicObject single, DatasetDto dto) {
        single.set("datasrctype", dto.getDataSrcType());
        single.set("datasrcid", dto.getDataSrcId());
        single.set("datasrcnumber", dto.getDataSrcNumber());
        single.set("expression", dto.getExpression());
        single.set("value", dto.getValue());
        single.set("defvalue", dto.getDefValue());
        single.set("groupby", dto.getGroupBy());
        single.set("orderby", dto.getOrderBy());
        single.set("asc", dto.getAsc());
        single.set("top", dto.getTop() == null ? 0 : dto.getTop());
        single.set("dimnum", dto.getDimNum());
        single.set("membernum", dto.getMemberNum());
        single.set("data", dto.getData());
        single.set("ebdataset", dto.getEbDataset());
        single.set("extendsmodelid", dto.getExtendsModelId());
        single.set("extendsmodelnumber", dto.getExtendsModelNumber());
    }

    /**
     * Checks the variables of an imported dataset's expression: each must be a global variable of
     * its model (or one of the chapter given).
     */
    public static void addDatasetVar(DatasetDto dto, Long datasetId, Long chapterId) {
        Set<String> numbers = extractVariables(dto);
        if (numbers.isEmpty()) {
            return;
        }
        Set<String> found = new HashSet<>();
        for (Map<String, Object> variable : queryVariables(dto.getDiscmodelId(), numbers, chapterId)) {
            found.add(String.valueOf(variable.get("number")));
        }
        for (String number : numbers) {
            if (!found.contains(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("变量“%s”不存在。", "DatasetServiceHelper_3", "epm-far-business"), number));
            }
        }
    }

    /** The variables of a saved dataset's expression: id, number, name, valuetype, defaultvalue. */
    public static List<Map<String, Object>> getDatasetVariableList(long datasetId) {
        return getDatasetVariableList(datasetId, 0L);
    }

    /** The variables of a saved dataset's expression, global or of the chapter given. */
    public static List<Map<String, Object>> getDatasetVariableList(long datasetId, long chapterId) {
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (dataset == null || single == null) {
            return new ArrayList<>(0);
        }
        DatasetDto dto = new DatasetDto();
        dto.setExpression(single.getString("expression"));
        Set<String> numbers = extractVariables(dto);
        return numbers.isEmpty() ? new ArrayList<>(0) : queryVariables(dataset.getLong("discmodel.id"), numbers, chapterId);
    }

    private static List<Map<String, Object>> queryVariables(Long modelId, Set<String> numbers, Long chapterId) {
        QFilter scope = new QFilter("scope", "=", "1");
        if (chapterId != null && chapterId != 0L) {
            scope.or(new QFilter("chapter", "=", chapterId));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_disc_variable", "id,number,name,valuetype,defaultvalue", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", numbers), scope}, "number")) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", row.getLong("id"));
            map.put("number", row.getString("number"));
            map.put("name", row.getString("name"));
            map.put("valuetype", row.getString("valuetype"));
            map.put("defaultvalue", row.getString("defaultvalue") == null ? "" : row.getString("defaultvalue"));
            list.add(map);
        }
        return list;
    }

    /** The expression with each variable of the list ("number", "defaultvalue") replaced by its default value. */
    public static String variableResolveOf(String expression, List<Map<String, Object>> variables) {
        if (expression == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            for (Map<String, Object> variable : variables) {
                if (matcher.group(1).equals(variable.get("number"))) {
                    value = String.valueOf(variable.get("defaultvalue"));
                }
            }
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /** Opens the preview of a dataset being edited (not saved yet) in its model. */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, DatasetDto dto) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PREVIEW_FORM);
        param.setParentPageId(view.getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("dmmodelid", String.valueOf(dto.getDiscmodelId()));
        param.setCustomParam("datasetDto", SerializationUtils.toJsonString(dto));
        param.setCustomParam("type", dto.getType());
        param.setCloseCallBack(new CloseCallBack(plugin, PREVIEW_FORM));
        view.showForm(param);
    }

    /**
     * The parameters of a saved dataset: its variables (when withVariables) and the dimensions of
     * its expression given as $Cur or $Curs; the extend fields of an extend model are left to
     * getExtendVarAndParam.
     */
    public static DatasetVarAndDim getVarAndDimVar(long modelId, long datasetId, long chapterId, boolean withVariables) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null) {
            return result;
        }
        if (withVariables) {
            result.setVariableList(getDatasetVariableList(datasetId, chapterId));
        }
        Set<String> extendFields = LongUtil.isValidLong(single.getLong("extendsmodelid"))
                ? DatasetCheckUtil.getOtherExtendsDims(single.getLong("extendsmodelid")) : new HashSet<>();
        fillCurDims(single.getString("expression"), extendFields, false, result);
        return result;
    }

    /**
     * The parameters of a saved dataset read as a table of fields (isMetadata): its variables (when
     * withVariables) and the fields (columns of its data) given as $Cur or $Curs; otherwise as
     * getVarAndDimVar.
     */
    public static DatasetVarAndDim getVarAndDimVar(long modelId, long datasetId, long chapterId, boolean withVariables,
                                                   boolean isMetadata, long templateId) {
        if (!isMetadata) {
            return getVarAndDimVar(modelId, datasetId, chapterId, withVariables);
        }
        DatasetVarAndDim result = new DatasetVarAndDim();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null) {
            return result;
        }
        if (withVariables) {
            result.setVariableList(getDatasetVariableList(datasetId, chapterId));
        }
        fillCurColumns(single.getString("data"), result);
        return result;
    }

    /** The parameters of a dataset being edited (no variables): its $Cur/$Curs dimensions or fields. */
    public static DatasetVarAndDim getDimVars(DatasetDto dto) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        if (DatasetUtil.isMetadtaSrcType(dto)) {
            fillCurColumns(dto.getData(), result);
        } else {
            Set<String> extendFields = LongUtil.isValidLong(dto.getExtendsModelId())
                    ? DatasetCheckUtil.getOtherExtendsDims(dto.getExtendsModelId()) : new HashSet<>();
            fillCurDims(StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression(),
                    extendFields, false, result);
        }
        return result;
    }

    /** The extend fields of a saved dataset's extend model that its expression gives as $Cur or $Curs. */
    public static DatasetVarAndDim getExtendVarAndParam(long modelId, long datasetId, long chapterId, boolean withVariables) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null || !LongUtil.isValidLong(single.getLong("extendsmodelid"))) {
            return result;
        }
        fillCurDims(single.getString("expression"), DatasetCheckUtil.getOtherExtendsDims(single.getLong("extendsmodelid")), true, result);
        return result;
    }

    /** Adds the short numbers of the items given as $Curs or $Cur: of the extend fields, or of the others. */
    private static void fillCurDims(String expression, Set<String> extendFields, boolean extend, DatasetVarAndDim result) {
        if (StringUtils.isBlank(expression)) {
            return;
        }
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            if (parts.length < 2 || extendFields.contains(parts[0]) != extend) {
                continue;
            }
            List<String> list = DatasetSpecialVarHelper.isContainCursVar(parts[1]) ? result.getCursShortNumberList()
                    : DatasetSpecialVarHelper.isContainCurVar(parts[1]) ? result.getCurShortNumberList() : null;
            if (list != null && !list.contains(parts[0])) {
                list.add(parts[0]);
            }
        }
    }

    /** Adds the numbers of the columns of a dataset's data given as $Cur or $Curs. */
    private static void fillCurColumns(String data, DatasetVarAndDim result) {
        DatasetDataVo vo = StringUtils.isBlank(data) ? null : JSON.parseObject(data, DatasetDataVo.class);
        if (vo == null || vo.getColumns() == null) {
            return;
        }
        for (DatasetPropertyVo column : vo.getColumns()) {
            if (Integer.valueOf(ColumnParamTypeEnum.CUR.getCode()).equals(column.getParamType())) {
                result.getCurShortNumberList().add(column.getNumber());
            } else if (Integer.valueOf(ColumnParamTypeEnum.CURS.getCode()).equals(column.getParamType())) {
                result.getCursShortNumberList().add(column.getNumber());
            }
        }
    }
}
