/*
 * Opens the filter editor for a component's dataset and turns the filter rows that come back into
 * readable text. Both getFilterView and invokeDatasetFilterColumn load the dataset's columns
 * through ExpressionDSHelper, so a failed load gives empty output instead of an error. getName
 * maps operator and link codes to localized names using the NAMES table, whose row index is also
 * part of each resource key.
 */
package kd.epm.far.business.common.dataset.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.util.ResultInfoEx;

/**
 * The filters a component puts on the rows of its dataset: rows of column, comparison, value and
 * link (DatasetFilterItem), edited in the filter form.
 */
public class DatasetFilterHelper {

    /** The filter editor; the plug-in hears its id when it closes with the rows (JSON). */
    public static final String FILTER_FORM = "fidm_dsfilter_entry";

    /**
     * Opens the filter editor (modal) of a dataset of the model with the rows it has (JSON).
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long modelId, Long datasetId, String filterSerial) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FILTER_FORM);
        param.setStatus(OperationStatus.EDIT);
        // Sets the calling page as the parent of the editor.
        param.setParentPageId(view.getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id FILTER_FORM lets the plug-in's close callback recognise that it is this
        // editor returning.
        param.setCloseCallBack(new CloseCallBack(plugin, FILTER_FORM));
        // The editor reads these three parameters by the keys "KEY_MODEL_ID", "datasetId" and
        // "filter", so renaming a key here breaks the editor.
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("datasetId", datasetId);
        param.setCustomParam("filter", filterSerial);
        view.showForm(param);
    }

    /**
     * The text of the filter rows, a line per row: "column comparison value link", the last without
     * its link; rows on a column the dataset does not have are left out.
     */
    public static String getFilterView(Long modelId, Long datasetId, List<DatasetFilterItem> items) {
        // The columns are loaded before the items are checked, so the load also runs when items is
        // null.
        ResultInfoEx<DatasetCalcInfo> info = ExpressionDSHelper.getDatasetDtoById(modelId, datasetId);
        // A failed load or a null item list both give "", never null.
        if (!info.isSuccess() || items == null) {
            return "";
        }
        List<String> lines = new ArrayList<>(items.size());
        for (DatasetFilterItem item : items) {
            // Takes the first column whose number equals the item's number, ignoring case.
            DataSetCaclColumn column = info.getData().getColumns().stream()
                    .filter(c -> c.getNumber().equalsIgnoreCase(item.getNumber())).findFirst().orElse(null);
            // Rows on an unknown column are skipped; they add no line and no link.
            if (column != null) {
                // A null value prints as empty text, so the line still has its four
                // space-separated parts.
                String value = item.getValue() == null ? "" : item.getValue();
                // For example, number "amt" with condition ">=", value "100" and link "and" gives
                // the column name, then the name of ">=", then "100", then the name of "and".
                lines.add(column.getName() + " " + getName(item.getCondition()) + " " + value + " " + getName(item.getLink()));
            }
        }
        if (!lines.isEmpty()) {
            String last = lines.get(lines.size() - 1);
            // Cuts the last line at its last space, which drops the final link. When the link is
            // null, getName returns "", so only the trailing space is removed.
            lines.set(lines.size() - 1, last.substring(0, last.lastIndexOf(' ')));
        }
        // An empty list gives "".
        return String.join("\n", lines);
    }

    /** The links and comparisons with their names. */
    private static final String[][] NAMES = {{"and", "并且"}, {"or", "或者"}, {"=", "等于"}, {"!=", "不等于"}, {">", "大于"},
            {">=", "大于等于"}, {"<", "小于"}, {"<=", "小于等于"}, {"in", "包含"}, {"not in", "不包含"}, {"like", "相似"},
            {"is null", "为空"}, {"is not null", "不为空"}};

    /** The name of a link ("and", "or") or comparison; "" for none, the code itself for an unknown one. */
    public static String getName(String code) {
        // A null code gives "", which leaves a trailing space in the lines that getFilterView
        // builds.
        if (code == null) {
            return "";
        }
        // The code is trimmed and compared ignoring case. The row index forms the resource key, so
        // " IN " matches row 8 and loads "DatasetFilterHelper_8". Inserting a row into NAMES
        // shifts the keys of every row after it.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i][0].equalsIgnoreCase(code.trim())) {
                return ResManager.loadKDString(NAMES[i][1], "DatasetFilterHelper_" + i, "epm-far-business");
            }
        }
        // An unknown code is returned as given, untrimmed.
        return code;
    }

    /** The numbers of the value columns of a dataset. */
    public static Set<String> getMoneyKeySet(Long modelId, Long datasetId) {
        return DatasetUtil.getMetadataMoneyKey(datasetId);
    }

    /** The columns a filter may test of a dataset of the model: id, number, name, type. */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        // The result is empty when the dataset fails to load, and is never null.
        List<Map<String, Object>> list = new ArrayList<>();
        ResultInfoEx<DatasetCalcInfo> info = ExpressionDSHelper.getDatasetDtoById(modelId, datasetId);
        if (info.isSuccess()) {
            for (DataSetCaclColumn column : info.getData().getColumns()) {
                // Each column becomes a map with the four keys id, number, name and type.
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", column.getId());
                map.put("number", column.getNumber());
                map.put("name", column.getName());
                map.put("type", column.getType());
                list.add(map);
            }
        }
        return list;
    }
}
