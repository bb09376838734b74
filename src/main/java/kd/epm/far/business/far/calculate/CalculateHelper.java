package kd.epm.far.business.far.calculate;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;

/**
 * Checks of the numbers that dataset calculations take, and the calculation of a component of an
 * analysis board from its dataset's data.
 */
public class CalculateHelper {

    private static final Pattern POSITIVE_INTEGER = Pattern.compile("^\\+?0*[1-9]\\d*$");

    /** Whether a text is a positive integer; with zero, "0" (no limit) passes too. */
    public static boolean isPositiveInteger(String text, boolean zero) {
        if (text == null) {
            return false;
        }
        return POSITIVE_INTEGER.matcher(text).matches() || zero && text.matches("^\\+?0+$");
    }

    /**
     * The calculation of a component of a type (ModuleEnum type) from its dataset's data (rows of
     * a dataset of a type, a value or values by number), by the component's settings (item). The
     * filter items of the dataset are applied when its data is read; skipEmpty leaves out rows
     * without an amount.
     */
    public static ICalculate calInstance(String moduleType, String datasetType, Object sourceData, JSONObject item,
                                         List<DatasetFilterItem> filterItems, Set<String> moneyKeySet, boolean skipEmpty) {
        return new ModuleCalculate(moduleType, sourceData, item, moneyKeySet, skipEmpty);
    }
}
