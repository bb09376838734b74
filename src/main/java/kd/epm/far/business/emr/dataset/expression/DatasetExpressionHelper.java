/*
 * Turns a dataset's range rows and display settings into expression text, and converts offsets
 * between text and SpecialVarInfoDto. DatasetExpressionSplitHelper reads the text back and calls
 * convertToSpecialVarInfoDto for each variable's offset. The two helpers must therefore agree on
 * the separators ',', ';' and '.', on the braces and on the variable format of
 * DatasetSpecialVarHelper. Every method is static and keeps no state.
 */
package kd.epm.far.business.emr.dataset.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.SpecialVarInfoDto;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Writes the range of an EMR dataset as text: one item "field.{m1;m2.IChild;$Cur-1}" per range row,
 * comma-separated: the field's number, then its members (each with the number of its range when it
 * stands for more than itself) and, when the row takes the current member, one variable per offset.
 */
public class DatasetExpressionHelper {

    /** The offsets of the variables, as text. */
    public static List<String> convertToOffsetList(List<SpecialVarInfoDto> vars) {
        List<String> offsets = new ArrayList<>();
        // A null list gives an empty result rather than an error; for example, offsets 0 and -1
        // give ["0", "-1"].
        if (vars != null) {
            vars.forEach(v -> offsets.add(String.valueOf(v.getOffset())));
        }
        return offsets;
    }

    /** The variables of offsets given as text; refuses one that is not a whole number. */
    public static List<SpecialVarInfoDto> convertToSpecialVarInfoDto(List<String> offsets) {
        List<SpecialVarInfoDto> vars = new ArrayList<>();
        for (String offset : offsets == null ? new ArrayList<String>() : offsets) {
            // Blank or null entries are skipped, so [" -1 ", ""] gives one variable with offset
            // -1.
            if (offset == null || offset.trim().isEmpty()) {
                continue;
            }
            try {
                vars.add(new SpecialVarInfoDto(Long.parseLong(offset.trim())));
            } catch (NumberFormatException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("偏移量“%s”不是整数。", "EMR_Dataset_1", "epm-far-business"), offset));
            }
        }
        return vars;
    }

    /** The range rows as an expression. */
    public static String convertToExpression(List<DataRangeRowDto> rows) {
        List<String> items = new ArrayList<>();
        for (DataRangeRowDto row : rows == null ? new ArrayList<DataRangeRowDto>() : rows) {
            List<String> tokens = new ArrayList<>();
            // Each row needs a non-null selected member here; a row that takes only the current
            // member has an empty member list and adds no member tokens.
            for (DimMemberInfo member : row.getSelectedMember().getMembers()) {
                RangeEnum range = RangeEnum.getRangeByVal(member.getRange());
                // A member whose range value RangeEnum does not know, or whose range is VALUE_10,
                // is written as its bare number. Any other member gets its range's number after a
                // dot; for example, m1 with a range numbered IChild gives "m1.IChild".
                tokens.add(range == null || range == RangeEnum.VALUE_10 ? member.getNumber() : member.getNumber() + "." + range.getNumber());
            }
            if (row.isDimVal()) {
                // A current-member row with no offsets writes plain "$Cur". The reader turns a
                // lone offset-0 variable back into an empty list, so both forms read back the
                // same.
                if (row.getSelectedVarList() == null || row.getSelectedVarList().isEmpty()) {
                    tokens.add(DatasetSpecialVarHelper.CUR);
                } else {
                    row.getSelectedVarList().forEach(v -> tokens.add(DatasetSpecialVarHelper.toVar(v.getOffset())));
                }
            }
            // For example, field account with member m1 and offsets 0 and -1 gives
            // "account.{m1;$Cur;$Cur-1}"; a row with no tokens gives "account.{}".
            items.add(row.getFieldNumber() + ".{" + String.join(";", tokens) + "}");
        }
        return String.join(",", items);
    }

    /** The range expression with the display settings that are set, "key=value" parts joined by " | ". */
    public static String convertToALLExpression(List<DataRangeRowDto> rows, DisplayInfoDto display) {
        // The range expression is always the first part, even when empty, so with no rows and a
        // measure set the text starts with " | VALUE=".
        List<String> parts = new ArrayList<>();
        parts.add(convertToExpression(rows));
        if (display != null) {
            addPart(parts, "VALUE", display.getMeasure());
            // Empty group-by or order-by lists join to "" and addPart skips them; the lists
            // themselves must not be null.
            addPart(parts, "GROUPBY", String.join(",", display.getGroupbyList()));
            addPart(parts, "ORDERBY", String.join(",", display.getOrderbyList()));
            // The order type is written only when there is an order-by list, so a type is never
            // written on its own.
            if (!display.getOrderbyList().isEmpty()) {
                addPart(parts, "ORDER", display.getOrderbyType());
            }
            // A top of 0 or less counts as unset and is left out.
            addPart(parts, "TOP", display.getTop() > 0 ? String.valueOf(display.getTop()) : null);
            addPart(parts, "DEFAULT", display.getDefvalue());
            // The currency part takes the same field.{m1;m2} shape as a range item, but its
            // members are written by number only, without ranges.
            if (display.getrTcDimNumber() != null && !display.getrTcDimNumber().isEmpty()) {
                addPart(parts, "CURRENCY", display.getrTcDimNumber() + ".{" + display.getrTcMemberNumberList().stream()
                        .map(DimMemberInfo::getNumber).collect(Collectors.joining(";")) + "}");
            }
        }
        return String.join(" | ", parts);
    }

    private static void addPart(List<String> parts, String key, String value) {
        // Blank values are skipped, but a kept value is written untrimmed; for example, key VALUE
        // with " amt" gives "VALUE= amt".
        if (value != null && !value.trim().isEmpty()) {
            parts.add(key + "=" + value);
        }
    }
}
