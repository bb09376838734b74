/*
 * Static helpers for business-model filters: they build a column DTO from a business model's
 * column info, turn a filter list into readable text, and open the member picker and filter editor
 * as modal forms. The entry plugin uses getDatasetDto to fill its field combo, and openEdit passes
 * the custom parameters that plugin reads.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;

public class BizModelFilterHelper {

    protected static final String PARAM_FILTER = "filter";

    // 筛选器与内容的分隔符
    protected static final char SPLITSTR = ' ';

    //  过滤条件间的分隔符
    protected static final char LINEEND = '\n';


    /**
     * 获取数据集计算DTO
     */
    public static DatasetCalcInfo getDatasetDto(Long modelId, Long bizModelId) {
        // Each column map gives "number" as both id and number, and "name" as the display name.
        DatasetCalcInfo info = new DatasetCalcInfo();
        for (Map<String, Object> column : EmrDatasetDtoHelper.getBizModelColumnInfo(modelId, bizModelId)) {
            DataSetCaclColumn calcColumn = new DataSetCaclColumn();
            calcColumn.setId((String) column.get("number"));
            calcColumn.setNumber((String) column.get("number"));
            calcColumn.setName((String) column.get("name"));
            info.getColumns().add(calcColumn);
        }
        return info;
    }


    /**
     * 获取过滤器展示字符串
     */
    public static String getFilterView(Long dmModelId, Long bizModelId, List<EmrFilterItem> filterList) {
        StringBuilder filterStr = new StringBuilder();
        // The DTO is rebuilt on every call, from the same column info the filter editor uses.
        DatasetCalcInfo datasetCalcInfo = getDatasetDto(dmModelId, bizModelId);
        for (int i = 0; i < filterList.size(); i++) {
            EmrFilterItem filterItem = filterList.get(i);
            // Items are matched to columns by number, ignoring case; an item matching no column
            // adds nothing to the text.
            DataSetCaclColumn column = datasetCalcInfo.getColumns()
                    .stream()
                    .filter(m -> m.getNumber().equalsIgnoreCase(filterItem.getNumber()))
                    .findFirst()
                    .orElse(null);
            if (column != null) {
                String memberName = filterItem.getValue();
                String columnNum = column.getNumber();
                String columnName = column.getName();
                String linkeName = DatasetFilterHelper.getName(filterItem.getLink());
                // Each line is column name, condition name, value and link name, separated by
                // spaces and ended with a newline. The last item in the list gets neither link nor
                // newline. Example: two items read "Amount c1 100 l1\nRegion c2 East", with c and
                // l being the names DatasetFilterHelper returns.
                StringBuilder sb = new StringBuilder();
                sb.append(columnName);
                sb.append(SPLITSTR);
                sb.append(DatasetFilterHelper.getName(filterItem.getCondition()));
                sb.append(SPLITSTR);
                sb.append(memberName);
                // The check uses the list index rather than the last item written, so if the final
                // item is skipped, the previous line keeps its link and newline.
                if (i != filterList.size() - 1) {
                    sb.append(SPLITSTR);
                    sb.append(linkeName);
                    sb.append(LINEEND);
                }
                filterStr.append(sb);
            }
        }
        return filterStr.toString();
    }


    /**
     * 打开字段维度的成员选择界面（关闭时回调 actionId）
     */
    public static void openMemberPicker(IFormView view, IFormPlugin plugin, Long dimensionId, String actionId) {
        // Opens the member picker modally with the dimension id, and calls the plugin back with
        // actionId when it closes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("emr_memberpicker");
        formShowParameter.setCustomParam("dimensionId", dimensionId);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(formShowParameter);
    }

    /**
     * 打开菜单级过滤器界面
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long modelId, Long bizModelId, String filterSerial) {
        // Opens the filter editor modally in edit mode, and calls the plugin back under
        // "fidm_dsfilter_entry" with the JSON that btnok returns.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_modelanlysis_filter");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dsfilter_entry"));

        // The model id is sent under both KEY_MODEL_ID and dmmodelid; the entry plugin reads
        // KEY_MODEL_ID and the filter text.
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("dmmodelid", modelId);
        formShowParameter.setCustomParam("bizModelId", bizModelId);
        formShowParameter.setCustomParam(PARAM_FILTER, filterSerial);
        view.showForm(formShowParameter);
    }
}
