package kd.epm.far.business.common.dataset.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DatasetStyleEnum;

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
}
