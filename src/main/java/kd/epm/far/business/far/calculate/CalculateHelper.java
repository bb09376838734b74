/*
 * Checks numeric text for dataset settings and prepares a component calculation. For multi-row
 * data it first filters the rows through the component's filter items, then hands the data to
 * ModuleCalculate. The filter joins items left to right with and/or links. Each comparison is
 * numeric when both sides parse as numbers and textual otherwise.
 */
package kd.epm.far.business.far.calculate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

/**
 * Checks of the numbers that dataset calculations take, and the calculation of a component of an
 * analysis board from its dataset's data.
 */
public class CalculateHelper {

    /**
     * Allows an optional plus sign, any leading zeros, then a non-zero digit and more digits. So
     * "+007" and "10" pass, while "0" and "-1" fail.
     */
    private static final Pattern POSITIVE_INTEGER = Pattern.compile("^\\+?0*[1-9]\\d*$");

    /** Whether a text is a positive integer; with zero, "0" (no limit) passes too. */
    public static boolean isPositiveInteger(String text, boolean zero) {
        if (text == null) {
            return false;
        }
        // && binds tighter than ||, so the all-zero test runs only when zero is true; it then also
        // accepts "0" or "+00".
        return POSITIVE_INTEGER.matcher(text).matches() || zero && text.matches("^\\+?0+$");
    }

    /**
     * The calculation of a component of a type (ModuleEnum type) from its dataset's data (rows of
     * a dataset of a type, a value or values by number), by the component's settings (item): the
     * rows of a multi-row dataset are those that pass the component's filter items; skipEmpty
     * leaves out rows without an amount.
     */
    @SuppressWarnings("unchecked")
    public static ICalculate calInstance(String moduleType, String datasetType, Object sourceData, JSONObject item,
                                         List<DatasetFilterItem> filterItems, Set<String> moneyKeySet, boolean skipEmpty) {
        // Filtering runs only for multi-row data given as a list with at least one filter item.
        // Any other data goes to the calculation unchanged.
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetType) && sourceData instanceof List && filterItems != null && !filterItems.isEmpty()) {
            sourceData = ((List<Map<String, Object>>) sourceData).stream().filter(row -> passes(row, filterItems)).collect(Collectors.toList());
        }
        return new ModuleCalculate(moduleType, sourceData, item, moneyKeySet, skipEmpty);
    }

    /** Whether a row passes the filter items, each joined to the result so far by the link of the row before it. */
    private static boolean passes(Map<String, Object> row, List<DatasetFilterItem> filterItems) {
        boolean result = true;
        // The first item is joined by "and" onto true, so the first item alone sets the starting
        // result.
        String link = "and";
        for (DatasetFilterItem filterItem : filterItems) {
            // Column lookup ignores case. A missing column gives null, which only the "is null"
            // test can pass.
            Object value = row.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(filterItem.getNumber()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            boolean test = test(value == null ? null : String.valueOf(value), filterItem.getCondition(), filterItem.getValue());
            // Each item uses the link of the item before it, and the last item's link is never
            // read. Example: items A (link "or") then B give (true and A) or B.
            result = "or".equals(link) ? result || test : result && test;
            link = filterItem.getLink();
        }
        return result;
    }

    /** Whether a value meets a comparison (DatasetFilterHelper's) with the given text; numbers compare as numbers. */
    private static boolean test(String value, String condition, String text) {
        if ("is null".equals(condition) || "is not null".equals(condition)) {
            // Empty and missing values both count as null.
            return StringUtils.isEmpty(value) == "is null".equals(condition);
        }
        if (value == null || text == null) {
            return false;
        }
        // Commas or semicolons split the list for "in" and "not in". Matching is exact and
        // case-sensitive.
        List<String> texts = Arrays.asList(text.split("[,;]"));
        if ("in".equals(condition) || "not in".equals(condition)) {
            return texts.contains(value) == "in".equals(condition);
        }
        if ("like".equals(condition)) {
            // A plain substring test on the whole text, with no wildcards.
            return value.contains(text);
        }
        // Example: "10" > "9" is true as numbers, although "10" sorts before "9" as text.
        int compare = NumberUtils.isCreatable(value) && NumberUtils.isCreatable(text)
                ? new BigDecimal(value).compareTo(new BigDecimal(text)) : value.compareTo(text);
        // A null condition, "=" and any unknown condition all test for equality.
        switch (condition == null ? "=" : condition) {
            case "!=":
                return compare != 0;
            case ">":
                return compare > 0;
            case ">=":
                return compare >= 0;
            case "<":
                return compare < 0;
            case "<=":
                return compare <= 0;
            default:
                return compare == 0;
        }
    }
}
