/*
 * Services for the datasets of a disclosure model: reading, saving, copying and deleting
 * fidm_dataset rows together with their source rows (fidm_dataset_single and
 * fidm_dataset_multivalue), and opening the preview, editor and confirm forms that calling
 * plug-ins hear back through the callback ids declared here. Variables are written as "$number$"
 * in a source row's expression; they are looked up in fidm_disc_variable for the dataset's model,
 * as global ones (scope "1") or as ones of a chapter, and are replaced by their default values.
 * The parameters a dataset asks for ($Cur/$Curs) come either from its comma-separated dimension
 * expression or, for metadata sources, from the column list in its JSON data. Saving is ordered:
 * the dataset row is saved first so its generated id can be set on its source row.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.emr.adapter.EMRDatasetAdapterHelper;
import kd.epm.far.business.emr.dataset.preview.dto.DatasetPreviewFormInput;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The services of datasets: reading, deleting and previewing them, their variables ("$number$" in
 * an expression: the global variables of the model, fidm_disc_variable with scope "1") and the
 * default members of their dimensions (far_dimdefaultvalue).
 */
public class DatasetServiceHelper {

    /**
     * Group 1 is the variable number between the dollar signs; for "$year_1$" it is "year_1".
     * Letters, digits, "_" and "-" are allowed.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([a-zA-Z0-9_\\-]+)\\$");

    /** The form that previews a dataset. */
    private static final String PREVIEW_FORM = "fidm_previewds_inh";

    /** The dataset (fidm_dataset) of an id; null when there is none. */
    public static DynamicObject getDataSetById(Long datasetId) {
        return DatasetDataReader.getDataSet(datasetId);
    }

    /** How a dataset is edited (its currentstyle); null when it is neither way. */
    public static DatasetStyleEnum getDatasetStyle(Long datasetId) {
        // Only currentstyle is read. The stored string is compared with each DatasetStyleEnum
        // type, so a missing dataset and an unknown style both give null.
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

    /** Deletes datasets with their sources, formulas and permission classes; true when one was deleted. */
    public static boolean deleteDataSet(Set<Long> datasetIds) {
        // Source and permission-class rows are deleted before the dataset itself; only the
        // fidm_dataset count decides the result, so the result is false when no dataset row
        // matched, even if child rows were removed.
        DeleteServiceHelper.delete("fidm_dataset_single", new QFilter[]{new QFilter("dataset", "in", datasetIds)});
        DeleteServiceHelper.delete("fidm_dataset_multivalue", new QFilter[]{new QFilter("dataset", "in", datasetIds)});
        DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{new QFilter("entityname", "=", "fidm_dataset"),
                new QFilter("entityid", "in", datasetIds)});
        return DeleteServiceHelper.delete("fidm_dataset", new QFilter[]{new QFilter("id", "in", datasetIds)}) > 0;
    }

    /** Opens the preview of a saved dataset in the model, of the dataset's own type. */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, long modelId, long datasetId) {
        DynamicObject dataset = getDataSetById(datasetId);
        // A missing dataset still opens the preview, with a null type.
        openPreviewPage(view, plugin, modelId, datasetId, dataset == null ? null : dataset.getString("type"));
    }

    /** Opens the preview of a saved dataset of a type (DataSetTypeEnum) in the model. */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, long modelId, long datasetId, String type) {
        // EMR datasets use their own preview form and get no close callback; the return keeps the
        // standard preview from opening as well.
        if (EMRDatasetAdapterHelper.isEmr(datasetId)) {
            FormShowParameter emr = DisclosureFormHelper.createFormParam(new DatasetPreviewFormInput(datasetId));
            emr.setFormId("fidm_dataset_preview_emr");
            emr.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(emr);
            return;
        }
        // The type and a close callback under PREVIEW_FORM are added to the shared preview
        // parameters, so the plug-in can tell this preview's close from others.
        FormShowParameter param = previewParam(view, modelId, datasetId, ShowType.Modal);
        param.setCustomParam("type", type);
        param.setCloseCallBack(new CloseCallBack(plugin, PREVIEW_FORM));
        view.showForm(param);
    }

    /**
     * Shared by the saved-dataset previews: the model id goes under "dmmodelid" as a string and
     * the dataset id under "dataset_id" as a long; only the show type differs between the callers.
     */
    private static FormShowParameter previewParam(IFormView view, long modelId, long datasetId, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PREVIEW_FORM);
        param.setParentPageId(view.getPageId());
        param.getOpenStyle().setShowType(showType);
        param.setCustomParam("dmmodelid", String.valueOf(modelId));
        param.setCustomParam("dataset_id", datasetId);
        return param;
    }

    /** The numbers of the variables in the dataset's expression. */
    public static Set<String> extractVariables(DatasetDto dto) {
        // A set, so a repeated variable counts once: "$a$+$a$*$b$" gives {a, b}. A null expression
        // gives an empty set.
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
        // Only the model (discmodel) of the dataset is needed; without a dataset row every
        // variable is left unreplaced.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "discmodel", new QFilter[]{new QFilter("id", "=", datasetId)});
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            // One query per occurrence, limited to the model's global variables (scope "1");
            // chapter variables are not used here.
            DynamicObject variable = dataset == null ? null : QueryServiceHelper.queryOne("fidm_disc_variable", "defaultvalue", new QFilter[]{
                    new QFilter("model", "=", dataset.getLong("discmodel")), new QFilter("scope", "=", "1"),
                    new QFilter("number", "=", matcher.group(1))});
            // An unknown variable keeps its whole match ("$x$"), and a null default becomes "".
            // quoteReplacement makes "$" or "\" in a default value literal text; otherwise
            // appendReplacement would read them as group references.
            String value = variable == null ? matcher.group()
                    : variable.getString("defaultvalue") == null ? "" : variable.getString("defaultvalue");
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(value));
        }
        // appendTail adds the text after the last variable; for "$a$+1" with a default of 5, the
        // result is "5+1".
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * The number of the default member set for a dimension (by id, its members in entity) of the
     * model; the current member "$Cur" when none is set. The default-value option and the short
     * number of the form do not change it.
     */
    public static String getDefaultMemberNumber(Long modelId, String defValue, String shortNumber, String entity, Long dimId) {
        // The default member row is keyed by model and dimension id; its member id is then looked
        // up in the given member entity for its number.
        DynamicObject row = QueryServiceHelper.queryOne("far_dimdefaultvalue", "member", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId)});
        DynamicObject member = row == null ? null : QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", row.getLong("member"))});
        // When no default is set, or the member row no longer exists, the result is the
        // current-member marker.
        return member == null ? DatasetSpecialVarHelper.CUR : member.getString("number");
    }

    /** The pattern of a dataset number: letters, digits and "_". */
    private static final Pattern NUMBER = Pattern.compile("^[a-zA-Z0-9_]+$");

    /** Refuses a dataset number of other characters than letters, digits and "_". */
    public static void checkDatasetNumberFormat(String number) {
        // matches() tests the whole number, so "ab_1" passes while "ab-1" and an empty string are
        // refused.
        if (number == null || !NUMBER.matcher(number).matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能由英文字母、数字和下划线组成。", "DatasetServiceHelper_0", "epm-far-business"));
        }
    }

    /** Refuses a dataset number that another dataset (not of datasetId) of the model has. */
    public static void checkDatasetNumber(String number, Long modelId, long datasetId) {
        // The format is checked first, so an ill-formed number is refused before any query is
        // made.
        checkDatasetNumberFormat(number);
        // Excluding datasetId lets a saved dataset keep its own number; for a new dataset, an id
        // no row has makes every existing number count.
        if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("discmodel", "=", modelId),
                new QFilter("number", "=", number), new QFilter("id", "!=", datasetId)})) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”已存在。", "DatasetServiceHelper_1", "epm-far-business"), number));
        }
    }

    /** Saves a new dataset (fidm_dataset, enabled) with its source (fidm_dataset_single); sets its id. */
    public static void addDataset(DatasetDto dto, IDataModel model) {
        // Creator, create time, status "1" and a scope defaulting to "1" (global) are set only
        // when the dataset is added; fillDataset sets the fields shared with editing.
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataset.set("creator", RequestContext.get().getCurrUserId());
        dataset.set("createtime", new Date());
        dataset.set("status", "1");
        dataset.set("scope", dto.getScope() == null ? "1" : dto.getScope());
        fillDataset(dataset, dto);
        // The dataset must be saved before its source row is built, because the save assigns the
        // id that the source row references through "dataset" and that is written back to the dto.
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        dto.setId(dataset.getLong("id"));
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        single.set("dataset", dto.getId());
        fillSingle(single, dto);
        fillManage(single, dto.getManageVo());
        SaveServiceHelper.save(new DynamicObject[]{single});
    }

    /** Saves the changes of a saved dataset and its source, with its joins, calculated and renamed columns when given. */
    public static void editDataset(DatasetDto dto, IDataModel model) {
        // Editing needs the saved row; a deleted dataset is refused before anything is written.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(dto.getId(), "fidm_dataset");
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或已被删除。", "DatasetServiceHelper_2", "epm-far-business"));
        }
        fillDataset(dataset, dto);
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        DynamicObject single = DatasetDataReader.getSingleDS(dto.getId());
        // A dataset saved without a source row gets a new one here, linked by id, so after an edit
        // there is always exactly this one row.
        if (single == null) {
            single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
            single.set("dataset", dto.getId());
        }
        fillSingle(single, dto);
        fillManage(single, dto.getManageVo());
        SaveServiceHelper.save(new DynamicObject[]{single});
    }

    /**
     * Fields written on both add and edit: the style defaults to QUERY, the chapter to 0, and the
     * modifier and modify time are set to the current user and now.
     */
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

    /**
     * Keeps the dataset's joins, calculated and renamed columns (joinentity, calculateentity,
     * renameentity), in their order; a dataset without them (null) keeps the saved ones.
     */
    private static void fillManage(DynamicObject single, DatasetEntityVo manageVo) {
        // A null manage object leaves all three saved collections untouched. A non-null one
        // replaces them completely: each is cleared and rebuilt, so rows left out of the lists are
        // removed.
        if (manageVo == null) {
            return;
        }
        DynamicObjectCollection joins = single.getDynamicObjectCollection("joinentity");
        joins.clear();
        // Joins are written in seq order, not list order.
        for (DatasetJoinVo join : sorted(manageVo.getJoinVos(), DatasetJoinVo::getSeq)) {
            DynamicObject row = joins.addNew();
            row.set("joinnumber", join.getJoinNumber());
            row.set("joinsource", join.getEntityName());
            row.set("joinfield", join.getOnField());
            // The prepared selectFieldStr is preferred; otherwise the selected fields are joined,
            // so ["a","b"] gives "a,b".
            row.set("selectfields", StringUtils.isNotBlank(join.getSelectFieldStr()) ? join.getSelectFieldStr()
                    : String.join(",", join.getSelectFields()));
        }
        DynamicObjectCollection calculates = single.getDynamicObjectCollection("calculateentity");
        calculates.clear();
        for (DatasetCalculateVo calculate : sorted(manageVo.getCalculateVos(), DatasetCalculateVo::getSeq)) {
            DynamicObject row = calculates.addNew();
            row.set("calnumber", calculate.getNumber());
            row.set("calname", calculate.getName());
            row.set("calexpression", calculate.getExpression());
        }
        DynamicObjectCollection renames = single.getDynamicObjectCollection("renameentity");
        renames.clear();
        // Renamed columns are not sorted; they keep the list's order.
        for (DatasetRenameVo rename : manageVo.getRenameVos()) {
            DynamicObject row = renames.addNew();
            row.set("renamenumber", rename.getNumber());
            row.set("renamename", rename.getName());
        }
    }

    /**
     * Sorts a copy, so the caller's list keeps its order; List.sort is stable, so items with equal
     * seq keep their relative order.
     */
    private static <T> List<T> sorted(List<T> list, ToIntFunction<T> seq) {
        List<T> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingInt(seq));
        return copy;
    }

    /**
     * Copies the source settings from the dto; a null top is stored as 0.
     */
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
        // A dataset whose expression has no variables passes without a query.
        Set<String> numbers = extractVariables(dto);
        if (numbers.isEmpty()) {
            return;
        }
        Set<String> found = new HashSet<>();
        // Found numbers are collected from the model's global variables and, for a non-zero
        // chapter, from that chapter's variables as well.
        for (Map<String, Object> variable : queryVariables(dto.getDiscmodelId(), numbers, chapterId)) {
            found.add(String.valueOf(variable.get("number")));
        }
        // Reports the first missing number in set order, not necessarily the first one in the
        // expression.
        for (String number : numbers) {
            if (!found.contains(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("变量“%s”不存在。", "DatasetServiceHelper_3", "epm-far-business"), number));
            }
        }
    }

    /** The variables of a saved dataset's expression: id, number, name, valuetype, defaultvalue. */
    public static List<Map<String, Object>> getDatasetVariableList(long datasetId) {
        // Chapter 0 limits the lookup to global variables (see queryVariables).
        return getDatasetVariableList(datasetId, 0L);
    }

    /** The variables of a saved dataset's expression, global or of the chapter given. */
    public static List<Map<String, Object>> getDatasetVariableList(long datasetId, long chapterId) {
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        // Both the dataset (for its model) and its source row (for the expression) are needed; if
        // either is missing the result is an empty list.
        if (dataset == null || single == null) {
            return new ArrayList<>(0);
        }
        DatasetDto dto = new DatasetDto();
        dto.setExpression(single.getString("expression"));
        Set<String> numbers = extractVariables(dto);
        // The model is read as discmodel.id, and a query is made only when the expression names
        // some variable.
        return numbers.isEmpty() ? new ArrayList<>(0) : queryVariables(dataset.getLong("discmodel.id"), numbers, chapterId);
    }

    private static List<Map<String, Object>> queryVariables(Long modelId, Set<String> numbers, Long chapterId) {
        // Built as (scope = "1" OR chapterid = chapter) and combined with the model and number
        // filters; a null or zero chapter leaves only the global condition.
        QFilter scope = new QFilter("scope", "=", "1");
        if (chapterId != null && chapterId != 0L) {
            scope.or(new QFilter("chapterid", "=", chapterId));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Rows come back sorted by number, so the list order does not follow the expression.
        for (DynamicObject row : QueryServiceHelper.query("fidm_disc_variable", "id,number,name,valuetype,defaultvalue", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", numbers), scope}, "number")) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", row.getLong("id"));
            map.put("number", row.getString("number"));
            map.put("name", row.getString("name"));
            map.put("valuetype", row.getString("valuetype"));
            // A null default is stored as "", so variableResolveOf(String, List) never substitutes
            // the text "null" for lists built here.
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
        // Each match scans the whole list and the last entry with the same number wins; a number
        // not in the list keeps its "$number$" text. With [{number=a, defaultvalue=2}], "$a$*$b$"
        // becomes "2*$b$".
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
        // Unlike the saved-dataset preview, the unsaved dto travels as JSON under "datasetDto" and
        // there is no "dataset_id"; the callback id is the same PREVIEW_FORM.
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
        // With no source row the result is empty, and the variables are not read either.
        DatasetVarAndDim result = new DatasetVarAndDim();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null) {
            return result;
        }
        if (withVariables) {
            result.setVariableList(getDatasetVariableList(datasetId, chapterId));
        }
        // The extend model's fields are collected only so fillCurDims with extend=false can leave
        // them out; without a valid extend model id nothing is excluded.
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
        // Only the metadata case differs; every other call takes the expression-based path above.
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
        // A metadata source's parameters come from the column flags in its "data" JSON, not from
        // the expression.
        fillCurColumns(single.getString("data"), result);
        return result;
    }

    /** The parameters of a dataset being edited (no variables): its $Cur/$Curs dimensions or fields. */
    public static DatasetVarAndDim getDimVars(DatasetDto dto) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        // Mirrors the saved-dataset methods on the unsaved dto; an unsaved expression
        // (tempExpression) takes priority over the stored one.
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
        // A source without a valid extend model id has no extend fields, so the result stays
        // empty.
        if (single == null || !LongUtil.isValidLong(single.getLong("extendsmodelid"))) {
            return result;
        }
        fillCurDims(single.getString("expression"), DatasetCheckUtil.getOtherExtendsDims(single.getLong("extendsmodelid")), true, result);
        return result;
    }

    /** Adds the short numbers of the items given as $Curs or $Cur: of the extend fields, or of the others. */
    private static void fillCurDims(String expression, Set<String> extendFields, boolean extend, DatasetVarAndDim result) {
        // A blank expression adds nothing. Otherwise each comma-separated item is split into a
        // dimension short number and its member text.
        if (StringUtils.isBlank(expression)) {
            return;
        }
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // extend selects which side is kept: true keeps only the extend fields, false only the
            // others. Items without a member part are skipped.
            if (parts.length < 2 || extendFields.contains(parts[0]) != extend) {
                continue;
            }
            // $Curs is tested first, so an item that matches both tests goes only to the Curs
            // list; an item with neither marker is ignored.
            List<String> list = DatasetSpecialVarHelper.isContainCursVar(parts[1]) ? result.getCursShortNumberList()
                    : DatasetSpecialVarHelper.isContainCurVar(parts[1]) ? result.getCurShortNumberList() : null;
            // A dimension is added once even if several items name it, in first-seen order.
            if (list != null && !list.contains(parts[0])) {
                list.add(parts[0]);
            }
        }
    }

    /** Adds the numbers of the columns of a dataset's data given as $Cur or $Curs. */
    private static void fillCurColumns(String data, DatasetVarAndDim result) {
        // Blank data and JSON without columns add nothing. Unlike fillCurDims, duplicate column
        // numbers are not filtered out.
        DatasetDataVo vo = StringUtils.isBlank(data) ? null : JSON.parseObject(data, DatasetDataVo.class);
        if (vo == null || vo.getColumns() == null) {
            return;
        }
        for (DatasetPropertyVo column : vo.getColumns()) {
            // paramType is compared as an Integer with each enum's code, so a null paramType
            // matches neither.
            if (Integer.valueOf(ColumnParamTypeEnum.CUR.getCode()).equals(column.getParamType())) {
                result.getCurShortNumberList().add(column.getNumber());
            } else if (Integer.valueOf(ColumnParamTypeEnum.CURS.getCode()).equals(column.getParamType())) {
                result.getCursShortNumberList().add(column.getNumber());
            }
        }
    }

    /** The close callback of the dataset editor opened by a designer. */
    public static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";

    /** The confirm callback of a dataset deletion asked by a designer. */
    public static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";

    /**
     * The datasets of a model a chapter may use: the global ones (scope "1") and the chapter's own.
     * Datasets belong to the model whatever the app.
     */
    public static QFilter getAllDataSetAndChapterDataSetQFilter(Long modelId, Long chapterId, String appId) {
        // A chapter sees the model's global datasets plus its own; with a null chapter the filter
        // uses chapterid 0.
        QFilter scope = new QFilter("scope", "=", "1").or(new QFilter("chapterid", "=", chapterId == null ? 0L : chapterId));
        return new QFilter("discmodel", "=", modelId).and(scope);
    }

    /** Opens the guide editor of a new multi-row dataset of a chapter of the model; the plug-in hears CLOSEDCALLBACK_ADD_DATASET. */
    public static void openAddNewDataSetView(IFormView view, IFormPlugin plugin, String modelId, Long chapterId) {
        // The guide editor opens in ADDNEW status for a multi-row type; the model id is passed as
        // given (a string) under "dmmodelid".
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_dataset_single_edit");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParam("dmmodelid", modelId);
        param.setCustomParam("chapterId", chapterId);
        param.setCustomParam("type", DataSetTypeEnum.MULTIPLE_ROW.getType());
        param.setCloseCallBack(new CloseCallBack(plugin, CLOSEDCALLBACK_ADD_DATASET));
        view.showForm(param);
    }

    /**
     * Opens a saved dataset (of the entity formId) in its editor as the dataset list does: single-value and multi-row
     * ones in the guide editor, multi-valued ones in theirs, query-style ones in the query designer, whole-table template
     * ones in the template editor; the plug-in hears
     * CLOSEDCALLBACK_ADD_DATASET.
     */
    public static void openEditDataSetView(IFormView view, IFormPlugin plugin, Long datasetId, String formId) {
        // Only discmodel.id, type and datasrctype are loaded from the given entity; the style is
        // read separately through getDatasetStyle.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, formId, "discmodel.id,type,datasrctype");
        String type = dataset.getString("type");
        FormShowParameter param = new FormShowParameter();
        // Checked in order: a CM_TEMPLATE_NEW source always opens the template editor, even when
        // its style is QUERY; then the query style opens the query designer; then a multi-valued
        // type opens its own editor; everything else opens the guide editor.
        param.setFormId(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dataset.getString("datasrctype")) ? "far_dataset_template"
                : DatasetStyleEnum.QUERY == getDatasetStyle(datasetId) ? "far_dataset_display_new"
                : DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(type) ? "fidm_dataset_multivalue_n" : "fidm_dataset_single_edit");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.EDIT);
        // The same ids are passed under two sets of names ("dmmodel_id" as a long, "dmmodelid" as
        // a string; "dataset_type" and "type"), so each of the possible editors finds the keys it
        // reads.
        param.setCustomParam("dataset_id", datasetId);
        param.setCustomParam("dmmodel_id", dataset.getLong("discmodel.id"));
        param.setCustomParam("dataset_type", type);
        param.setCustomParam("isCopy", false);
        param.setCustomParam("dmmodelid", dataset.getString("discmodel.id"));
        param.setCustomParam("type", type);
        param.setCustomParam("datasrctype", dataset.getString("datasrctype"));
        param.setCloseCallBack(new CloseCallBack(plugin, CLOSEDCALLBACK_ADD_DATASET));
        view.showForm(param);
    }

    /** Asks whether to delete a dataset; the plug-in hears CALLBACKID_DELDATASET_CONFIRM. */
    public static void showDelDataSetConfirmView(IFormView view, IFormPlugin plugin, String datasetId) {
        // Only the question is shown; the deletion itself happens in the plug-in when
        // CALLBACKID_DELDATASET_CONFIRM comes back.
        view.showConfirm(ResManager.loadKDString("请确认是否删除数据集？", "DatasetServiceHelper_4", "epm-far-business"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DELDATASET_CONFIRM, plugin));
    }

    /** Whether a dataset gives rows (DataSetTypeEnum.MULTIPLE_ROW). */
    public static boolean isMultiRowDataset(Long datasetId) {
        // A missing dataset counts as not multi-row.
        DynamicObject dataset = getDataSetById(datasetId);
        return dataset != null && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataset.getString("type"));
    }

    /** The datasets of a chapter of the model as the designers' list shows them (id, number, name, type, parentid). */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId, String appId) {
        List<Map<String, String>> list = new ArrayList<>();
        // A null or zero chapter has no chapter datasets, so no query is made.
        if (chapterId == null || chapterId == 0L) {
            return list;
        }
        for (DynamicObject dataset : QueryServiceHelper.query("fidm_dataset", "id,number,name,type", new QFilter[]{
                new QFilter("discmodel", "=", modelId), new QFilter("chapterid", "=", chapterId)}, "number")) {
            // Chapter datasets are flat, so every node has an empty parent id.
            list.add(treeNode(dataset.getString("id"), dataset.getString("number"), dataset.getString("name"), dataset.getString("type"), ""));
        }
        return list;
    }

    /**
     * The global datasets of the model as the designers' tree shows them: the categories (type
     * "category") then the enabled datasets under theirs.
     */
    public static List<Map<String, String>> getTreeList(Long modelId, String appId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject category : QueryServiceHelper.query("far_datasetcategory", "id,number,name,parent.id", new QFilter[]{
                new QFilter("model", "=", modelId)}, "number")) {
            // A category without a parent (id 0) becomes a root node with parent id "".
            long parent = category.getLong("parent.id");
            list.add(treeNode(category.getString("id"), category.getString("number"), category.getString("name"), "category",
                    parent == 0L ? "" : String.valueOf(parent)));
        }
        // Only global (scope "1") and enabled (status "1") datasets are listed, each under its
        // category, or at the root when it has no category.
        for (DynamicObject dataset : QueryServiceHelper.query("fidm_dataset", "id,number,name,type,category.id", new QFilter[]{
                new QFilter("discmodel", "=", modelId), new QFilter("scope", "=", "1"), new QFilter("status", "=", "1")}, "number")) {
            long category = dataset.getLong("category.id");
            list.add(treeNode(dataset.getString("id"), dataset.getString("number"), dataset.getString("name"), dataset.getString("type"),
                    category == 0L ? "" : String.valueOf(category)));
        }
        return list;
    }

    /**
     * Every tree node has the same five string keys; callers pass "" for no parent.
     */
    private static Map<String, String> treeNode(String id, String number, String name, String type, String parentId) {
        Map<String, String> node = new HashMap<>(8);
        node.put("id", id);
        node.put("number", number);
        node.put("name", name);
        node.put("type", type);
        node.put("parentid", parentId);
        return node;
    }

    /** The source model (datasrcid) of a dataset's source; 0 when it has none. */
    public static Long getDataSrcIdByDatasetOfSingleDS(Long datasetId) {
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        // A dataset without a source row gives 0, not null.
        return single == null ? 0L : single.getLong("datasrcid");
    }

    /** The source type (datasrctype) of a dataset's source; null when it has none. */
    public static String getDataSourceTypeOfSingleDS(Long datasetId, DynamicObject discModel) {
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        return single == null ? null : single.getString("datasrctype");
    }

    public static String getDataSourceTypeOfSingleDS(long datasetId, long discModelId) {
        // Reads the source type by dataset id alone, through the overload above.
        return getDataSourceTypeOfSingleDS(Long.valueOf(datasetId), (DynamicObject) null);
    }

    /**
     * Opens the preview of a saved dataset in a tab of its own, for the joint search (data drill) that the event asks for:
     * the preview shows the rows the event's members pick at once.
     */
    public static void openPreviewPageWithoutPopup(IFormView view, IFormPlugin plugin, long modelId, long datasetId, JSONObject event) {
        // The preview opens in a main tab instead of a modal dialog, with no close callback; the
        // event is passed unchanged under "EVENT_DATA_JOINT_SEARCH".
        FormShowParameter param = previewParam(view, modelId, datasetId, ShowType.MainNewTabPage);
        param.setCustomParam("EVENT_DATA_JOINT_SEARCH", event);
        view.showForm(param);
    }

    /**
     * The variables (fidm_disc_variable rows) a saved dataset's expression uses, global or of the
     * chapter; the fields to read (all for null).
     */
    public static DynamicObject[] queryDatasetVariable(Long datasetId, String selectFields, long chapterId) {
        // The ids come from the same scope filter as getDatasetVariableList, so chapter variables
        // are included for a non-zero chapter.
        List<Map<String, Object>> variables = getDatasetVariableList(datasetId, chapterId);
        List<Long> ids = new ArrayList<>(variables.size());
        for (Map<String, Object> variable : variables) {
            ids.add((Long) variable.get("id"));
        }
        // A null field list loads the fields this class reads from fidm_disc_variable, plus model
        // and scope.
        return selectFields == null
                ? BusinessDataServiceHelper.load("fidm_disc_variable", "id,number,name,valuetype,defaultvalue,model,scope", new QFilter[]{new QFilter("id", "in", ids)})
                : BusinessDataServiceHelper.load("fidm_disc_variable", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The dimensions of a saved dataset's expression with the members it names (in the source
     * model): id, number (short number), name, and "members" (number and, withName, name).
     */
    public List<Map<String, Object>> getDimListWithMemberName(Long datasetId, boolean withName, Long srcModelId) {
        // Unlike the other methods this is an instance method. A missing source row or a blank
        // expression gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single == null || StringUtils.isBlank(single.getString("expression"))) {
            return list;
        }
        ModelStrategyEx model = new ModelStrategyEx(srcModelId);
        List<DimensionInfo> dims = model.getDim().getDimList();
        for (String item : single.getString("expression").split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // Dimensions are matched to the expression's short number without regard to case; an
            // item naming no dimension of the source model is skipped.
            DimensionInfo dim = dims.stream().filter(d -> parts[0].equalsIgnoreCase(d.getShortNumber())).findFirst().orElse(null);
            if (dim == null) {
                continue;
            }
            List<Map<String, String>> members = new ArrayList<>();
            // Braces are removed and the rest is split on ";": a member part "{E1;E2}" gives
            // members E1 and E2. A missing member part gives a dimension with no members.
            for (String number : (parts.length < 2 ? "" : parts[1].replace("{", "").replace("}", "")).split(";")) {
                if (StringUtils.isBlank(number)) {
                    continue;
                }
                Map<String, String> member = new HashMap<>(4);
                member.put("number", number.trim());
                if (withName) {
                    // One query per member in the dimension's member entity; a member that is not
                    // found uses its number as its name.
                    DynamicObject row = QueryServiceHelper.queryOne(dim.getEntityName(), "name", new QFilter[]{
                            new QFilter("dimension", "=", dim.getId()), new QFilter("number", "=", number.trim())});
                    member.put("name", row == null ? number.trim() : row.getString("name"));
                }
                members.add(member);
            }
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", dim.getId());
            map.put("number", dim.getShortNumber());
            map.put("name", dim.getName());
            map.put("members", members);
            // One entry per expression item, so a dimension named by two items appears twice.
            list.add(map);
        }
        return list;
    }

    /**
     * Copies a dataset (with its source and formulas) as a dataset of a chapter: number
     * "number_chapterId", scope "2"; its ids, null when the dataset does not exist.
     */
    public static long[] copyChapterDataset(long datasetId, Long chapterId) {
        DynamicObject dataset = getDataSetById(datasetId);
        if (dataset == null) {
            return null;
        }
        // copyRow skips the id, so the save assigns a new one. The suffix makes the number differ
        // from the global one: "DS1" copied for chapter 100 becomes "DS1_100".
        DynamicObject copy = copyRow(dataset, "fidm_dataset");
        copy.set("number", dataset.getString("number") + "_" + chapterId);
        copy.set("scope", "2");
        copy.set("chapterid", chapterId);
        SaveServiceHelper.save(new DynamicObject[]{copy});
        long copyId = copy.getLong("id");
        for (String entity : new String[]{"fidm_dataset_single", "fidm_dataset_multivalue"}) {
            // Only the ids are loaded first; each child row is then loaded in full so all of its
            // properties go into the copy, which is then pointed at the new dataset id.
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("dataset", "=", datasetId)})) {
                DynamicObject rowCopy = copyRow(BusinessDataServiceHelper.loadSingle(row.getPkValue(), entity), entity);
                rowCopy.set("dataset", copyId);
                SaveServiceHelper.save(new DynamicObject[]{rowCopy});
            }
        }
        // The result holds just the new dataset's id.
        return new long[]{copyId};
    }

    private static DynamicObject copyRow(DynamicObject source, String entity) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        // Every property of the source's entity type except id is set on a new object of the given
        // entity, so both entities must share property names.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            if (!"id".equals(property.getName())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }

    /** The extend fields of a dataset being edited that its expression gives as $Cur or $Curs. */
    public static DatasetVarAndDim getExtendDataSetVarAndParam(DatasetDto dto) {
        DatasetVarAndDim result = new DatasetVarAndDim();
        // Without a valid extend model id the result stays empty; otherwise only extend fields are
        // kept, preferring the unsaved tempExpression.
        if (LongUtil.isValidLong(dto.getExtendsModelId())) {
            fillCurDims(StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression(),
                    DatasetCheckUtil.getOtherExtendsDims(dto.getExtendsModelId()), true, result);
        }
        return result;
    }

    /** Leaves out of a dataset picker the datasets of the model the user has no permission on in the app. */
    public static void addDataSetF7Filter(QFilter filter, Long modelId, long userId, String appId) {
        // The ids the user may not use are the list under key "1" of the permission map; an empty
        // list adds no condition.
        List<Long> noPerm = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", modelId, userId, appId).get("1");
        if (!noPerm.isEmpty()) {
            filter.and(new QFilter("id", "not in", noPerm));
        }
    }

    /**
     * The parameters of a saved dataset: "variableList" (its variables, when withVariables) and
     * "shortNumberList" (the dimensions given as $Cur or $Curs).
     */
    public static Map<String, Object> getVarAndDimVars(Long modelId, Long datasetId, long chapterId, boolean withVariables) {
        DatasetVarAndDim varAndDim = getVarAndDimVar(modelId, datasetId, chapterId, withVariables);
        // Cur dimensions come first, then Curs; one named under both markers appears twice.
        List<String> shortNumbers = new ArrayList<>(varAndDim.getCurShortNumberList());
        shortNumbers.addAll(varAndDim.getCursShortNumberList());
        Map<String, Object> result = new HashMap<>(4);
        // Without withVariables the variable list is never set, so an empty list is put in its
        // place.
        result.put("variableList", varAndDim.getVariableList() == null ? new ArrayList<>(0) : varAndDim.getVariableList());
        result.put("shortNumberList", shortNumbers);
        return result;
    }
}
