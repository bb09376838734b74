/*
 * Turns a dataset into a list of thirteen quoted text parameters, and reads such a list, joined by
 * commas, back into a new dataset. Each getStrategy call replaces both formulaParams and object on
 * the instance and returns the instance, so a caller reads the result through getFormulaParams or
 * getObject. Writing quotes every value and turns a null value into an empty pair of quotes.
 * Reading splits at commas outside quotes, checks the count, unquotes each parameter back to text
 * or null, and parses the ids and top as numbers. Any malformed part raises
 * InvalidFormulaException.
 */
package kd.epm.far.business.common.dataset.formulaengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The general formula of a dataset: its settings as a list of parameters, each in double quotes
 * (a parameter may hold commas), in the order source type, source id, dataset type, metadata id,
 * extend model id, EB dataset, expression, value, default value, group by, order by, asc, top.
 * The last ones are those the user edits; a formula is read back into a dataset.
 */
public class FormulaStrategy {

    /**
     * Must match the number of parameters that both getStrategy methods build and read. Both
     * depend on the index of each parameter, so adding one means changing both methods and this
     * count.
     */
    private static final int PARAM_COUNT = 13;

    private List<String> formulaParams = new ArrayList<>();

    private DatasetDto object;

    /** The formula of a dataset. */
    public FormulaStrategy getStrategy(DatasetDto dto) {
        // The order of this list fixes the index that the reading method uses for each setting. An
        // id that LongUtil.isValidLong rejects, and a null top, are written as an empty pair of
        // quotes. They therefore read back as null.
        formulaParams = new ArrayList<>(Arrays.asList(quote(dto.getDataSrcType()), quote(id(dto.getDataSrcId())), quote(dto.getType()),
                quote(id(dto.getMetadataId())), quote(id(dto.getExtendsModelId())), quote(dto.getEbDataset()), quote(dto.getExpression()),
                quote(dto.getValue()), quote(dto.getDefValue()), quote(dto.getGroupBy()), quote(dto.getOrderBy()), quote(dto.getAsc()),
                quote(dto.getTop() == null ? null : String.valueOf(dto.getTop()))));
        object = dto;
        return this;
    }

    /** The dataset of a formula (its parameters joined by ","). */
    public FormulaStrategy getStrategy(String formula) {
        // An empty formula still gives one empty parameter after trimming, so it fails here with
        // the count 1 instead of 13.
        List<String> params = split(formula);
        if (params.size() != PARAM_COUNT) {
            throw new InvalidFormulaException(String.format(ResManager.loadKDString("公式应有%1$s个参数，实有%2$s个。",
                    "FormulaStrategy_0", "epm-far-business"), PARAM_COUNT, params.size()));
        }
        // Replaced before any parameter is parsed. If an unquote or number check below throws,
        // these parameters stay in place while object keeps the previous dataset.
        formulaParams = params;
        DatasetDto dto = new DatasetDto();
        dto.setDataSrcType(unquote(params.get(0)));
        dto.setDataSrcId(toId(params.get(1)));
        dto.setType(unquote(params.get(2)));
        dto.setMetadataId(toId(params.get(3)));
        dto.setExtendsModelId(toId(params.get(4)));
        dto.setEbDataset(unquote(params.get(5)));
        dto.setExpression(unquote(params.get(6)));
        // The temporary expression starts out equal to the expression that was read.
        dto.setTempExpression(dto.getExpression());
        dto.setValue(unquote(params.get(7)));
        dto.setDefValue(unquote(params.get(8)));
        dto.setGroupBy(unquote(params.get(9)));
        dto.setOrderBy(unquote(params.get(10)));
        dto.setAsc(unquote(params.get(11)));
        String top = unquote(params.get(12));
        if (top != null) {
            // Only plain digits pass this check, so "-1" and " 5" are refused; the parameter has
            // already been trimmed by split. A run of digits past the int range passes the check
            // but makes Integer.valueOf throw NumberFormatException.
            if (!top.matches("\\d+")) {
                throw new InvalidFormulaException(String.format(ResManager.loadKDString("“前几数据”应为整数：%s。",
                        "FormulaStrategy_1", "epm-far-business"), top));
            }
            dto.setTop(Integer.valueOf(top));
        }
        object = dto;
        return this;
    }

    public List<String> getFormulaParams() {
        return formulaParams;
    }

    public DatasetDto getObject() {
        return object;
    }

    private static String id(Long id) {
        return LongUtil.isValidLong(id) ? String.valueOf(id) : null;
    }

    private static Long toId(String param) {
        String value = unquote(param);
        if (value == null) {
            return null;
        }
        // Takes only unsigned digits. More than nineteen digits, or a value above Long.MAX_VALUE,
        // passes this check and then makes Long.valueOf throw NumberFormatException.
        if (!value.matches("\\d+")) {
            throw new InvalidFormulaException(String.format(ResManager.loadKDString("“%s”不是编号。", "FormulaStrategy_2", "epm-far-business"), value));
        }
        return Long.valueOf(value);
    }

    private static String quote(String value) {
        // Double quotes inside a value are removed, not escaped, so a value containing them does
        // not read back unchanged. For example, ab"c is written as "abc".
        return "\"" + (value == null ? "" : value.replace("\"", "")) + "\"";
    }

    /** The text of a quoted parameter; null when it is empty. */
    private static String unquote(String param) {
        // Example: the parameter "" gives null and "x" gives x. A bare x, a single ", and an empty
        // parameter (as from ",,") are refused.
        if (param.length() < 2 || !param.startsWith("\"") || !param.endsWith("\"")) {
            throw new InvalidFormulaException(String.format(ResManager.loadKDString("参数%s缺少引号。", "FormulaStrategy_3", "epm-far-business"), param));
        }
        String value = param.substring(1, param.length() - 1);
        return value.isEmpty() ? null : value;
    }

    /** The parameters of a formula: split at the commas outside quotes. */
    private static List<String> split(String formula) {
        List<String> params = new ArrayList<>();
        StringBuilder param = new StringBuilder();
        boolean quoted = false;
        for (char c : formula.trim().toCharArray()) {
            // The quote state flips before the comma test, and the quote itself is still appended,
            // so unquote later strips it. Example: "a","b,c" splits into "a" and "b,c", because
            // the second comma falls inside quotes.
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                // Each parameter is trimmed, so spaces around the commas in ", " are dropped.
                // Spaces inside the quotes are kept.
                params.add(param.toString().trim());
                param.setLength(0);
            } else {
                param.append(c);
            }
        }
        // An odd number of quotes leaves the state open at the end of the formula, as in "a","b.
        if (quoted) {
            throw new InvalidFormulaException(ResManager.loadKDString("公式的引号不成对。", "FormulaStrategy_4", "epm-far-business"));
        }
        // The text after the last comma is always added as a final parameter, so n commas outside
        // quotes give n + 1 parameters.
        params.add(param.toString().trim());
        return params;
    }
}
