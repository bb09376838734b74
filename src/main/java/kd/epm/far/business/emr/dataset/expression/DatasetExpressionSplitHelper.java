/*
 * Parses range expression text item by item. Each comma-separated item is matched to a field of
 * the business model by number. Its ';'-separated tokens then become either current-member offsets
 * or members looked up in the field's dimension, together with their ranges. Rows come back in
 * text order, and the first bad field or member throws a KDBizException, so no partial list is
 * returned.
 */
package kd.epm.far.business.emr.dataset.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.SpecialVarInfoDto;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRSelectedMember;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Reads the range expression of an EMR dataset (see DatasetExpressionHelper) back into range rows,
 * refusing fields the business model does not have, fields named twice and members their
 * dimension does not have.
 */
public class DatasetExpressionSplitHelper {

    /**
     * Splitting on ',' and ';' reads no quoting, so field and member numbers must not contain
     * those characters.
     */
    public static List<DataRangeRowDto> convertToDataRangeRowDto(Long modelId, Long bizModelId, String text) {
        List<DataRangeRowDto> rows = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return rows;
        }
        // Read once per call and searched for each item.
        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getFieldBeans(modelId, bizModelId);
        for (String item : text.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            int dot = item.indexOf('.');
            // An item with no dot is a bare field number with no members; for example, "account"
            // gives a row with an empty member list.
            String fieldNumber = dot < 0 ? item : item.substring(0, dot).trim();
            // Numbers match ignoring case, and the row keeps the model's own spelling of the
            // number.
            EMRFieldDisplayInfo field = fields.stream().filter(f -> f.getNumber().equalsIgnoreCase(fieldNumber)).findFirst().orElse(null);
            if (field == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不存在。", "EMR_Dataset_2", "epm-far-business"), fieldNumber));
            }
            // Duplicates are found by field id, so "Account" and "account" count as the same
            // field.
            if (rows.stream().anyMatch(r -> r.getFieldId().equals(field.getId()))) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”重复。", "EMR_Dataset_3", "epm-far-business"), fieldNumber));
            }
            DataRangeRowDto row = new DataRangeRowDto();
            row.setFieldId(field.getId());
            row.setDimId(field.getDimensionId());
            row.setFieldName(field.getName());
            row.setFieldNumber(field.getNumber());
            String members = dot < 0 ? "" : item.substring(dot + 1).trim();
            // Braces are optional, so "m1;m2" reads the same as "{m1;m2}".
            if (members.startsWith("{") && members.endsWith("}")) {
                members = members.substring(1, members.length() - 1);
            }
            List<DimMemberInfo> picked = new ArrayList<>();
            List<SpecialVarInfoDto> vars = new ArrayList<>();
            DimensionInfo dimension = EMRFieldHelper.getDimension(field);
            for (String token : members.split(";")) {
                token = token.trim();
                if (token.isEmpty()) {
                    continue;
                }
                // A token that starts with "$Cur", in any case, marks the row as taking the
                // current member.
                if (DatasetSpecialVarHelper.isCurVar(token)) {
                    row.setDimVal(true);
                    String offset = token.substring(DatasetSpecialVarHelper.CUR.length()).trim();
                    // The text after "$Cur" is the offset: "$Cur" gives 0, "$Cur-1" gives -1 and
                    // "$Cur+1" gives 1, because Long.parseLong accepts a leading plus. Any other
                    // text throws.
                    vars.addAll(DatasetExpressionHelper.convertToSpecialVarInfoDto(Collections.singletonList(offset.isEmpty() ? "0" : offset)));
                    continue;
                }
                // The last dot splits off a range only when the text after it is a RangeEnum
                // number. Otherwise the whole token, dots included, is the member number; for
                // example, "a.b" looks up member "a.b" when b is not a range number. A dot at
                // position 0 never splits.
                int rangeDot = token.lastIndexOf('.');
                RangeEnum range = rangeDot > 0 ? RangeEnum.getRangeByNumber(token.substring(rangeDot + 1)) : null;
                String number = range == null ? token : token.substring(0, rangeDot);
                // A field with no dimension has no members to find, so any member token on it
                // throws.
                DimMemberInfo member = dimension == null ? null : EMRMemberHelper.getMemberByNumber(dimension, number);
                if (member == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的成员“%2$s”不存在。", "EMR_Dataset_4", "epm-far-business"),
                            fieldNumber, number));
                }
                // Sets the range on the member the lookup returned; a member with no range suffix
                // gets VALUE_10's value.
                member.setRange(range == null ? RangeEnum.VALUE_10.getValue() : range.getValue());
                picked.add(member);
            }
            // A lone offset-0 variable is dropped, so "$Cur" reads back as a current-member row
            // with no offsets, which is the form the writer turns back into "$Cur". "$Cur;$Cur-1"
            // keeps both variables.
            if (vars.size() == 1 && vars.get(0).getOffset() == 0) {
                vars.clear();
            }
            row.setSelectedVarList(vars);
            row.setSelectedMember(new EMRSelectedMember(picked));
            rows.add(row);
        }
        return rows;
    }
}
