package kd.epm.far.business.far.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * The data of a component from the rows of its dataset. A table shows the rows; a chart sums the
 * measure (the axis naming an amount column) by the members of the other axis and of the legend,
 * one point {name, series, value} per pair; a dashboard shows the sum of the measure (a list of it). A result
 * that is not rows (a single value, or values by number) is shown as it is.
 */
public class ModuleCalculate implements ICalculate {

    private static final String TABLE = "table";
    private static final String DASHBOARD = "dashboard";

    private final String moduleType;
    private final Object sourceData;
    private final JSONObject item;
    private final Set<String> moneyKeySet;
    private final boolean skipEmpty;

    public ModuleCalculate(String moduleType, Object sourceData, JSONObject item, Set<String> moneyKeySet, boolean skipEmpty) {
        this.moduleType = moduleType;
        this.sourceData = sourceData;
        this.item = item;
        this.moneyKeySet = moneyKeySet;
        this.skipEmpty = skipEmpty;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> calculate() {
        Map<String, Object> result = new HashMap<>(4);
        if (!(sourceData instanceof List) || TABLE.equals(moduleType)) {
            result.put("data", sourceData);
            return result;
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) sourceData;
        JSONObject request = item == null || item.getJSONObject("dataset") == null ? null : item.getJSONObject("dataset").getJSONObject("request");
        String xAxis = request == null ? null : request.getString("xAxisNumber");
        String yAxis = request == null ? null : request.getString("yAxisNumber");
        String legend = request == null ? null : request.getString("legendNumber");
        String measure = isMeasure(yAxis) ? yAxis : isMeasure(xAxis) ? xAxis : firstMeasure(rows);
        String category = measure != null && measure.equals(yAxis) ? xAxis : yAxis;
        if (measure == null) {
            result.put("data", rows);
            return result;
        }
        if (DASHBOARD.equals(moduleType)) {
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> row : rows) {
                total = total.add(toDecimal(value(row, measure)));
            }
            result.put("data", Collections.singletonList(total));
            return result;
        }
        Map<String, Map<String, Object>> points = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Object amount = value(row, measure);
            if (amount == null && skipEmpty) {
                continue;
            }
            String name = category == null ? "" : String.valueOf(value(row, category));
            String series = legend == null ? "" : String.valueOf(value(row, legend));
            Map<String, Object> point = points.get(name + "\u0000" + series);
            if (point == null) {
                point = new LinkedHashMap<>();
                point.put("name", name);
                point.put("series", series);
                point.put("value", BigDecimal.ZERO);
                points.put(name + "\u0000" + series, point);
            }
            point.put("value", ((BigDecimal) point.get("value")).add(toDecimal(amount)));
        }
        result.put("data", new ArrayList<>(points.values()));
        return result;
    }

    private boolean isMeasure(String column) {
        if (column == null || column.isEmpty()) {
            return false;
        }
        String upper = column.toUpperCase(Locale.ENGLISH);
        return moneyKeySet != null ? moneyKeySet.contains(upper) || moneyKeySet.contains(column) : upper.contains("MONEY");
    }

    private String firstMeasure(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        for (String column : rows.get(0).keySet()) {
            if (isMeasure(column)) {
                return column;
            }
        }
        return null;
    }

    private static Object value(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(column)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
    }
}
