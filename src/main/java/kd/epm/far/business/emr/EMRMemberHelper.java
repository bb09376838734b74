/*
 * The converters copy id, number, name and range between the EMR picker type and the shared member
 * type. Lookups by id or number resolve the field's dimension through EMRFieldHelper and query its
 * member entity, filtered by dimension. getRangeMembers expands one picked member into the members
 * its range covers by walking parent links in memory. getDimSimpleItemByIds applies that expansion
 * to all picked members of a field and yields distinct ids.
 */
package kd.epm.far.business.emr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;
import kd.epm.far.business.emr.dto.EMRMemberPermInput;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * The members of the fields of EMR business models: a dimension field's values are the members of
 * its dimension, kept in the dimension's member entity (dimension, number, name, parent). A picked
 * member stands for the members of its range.
 */
public class EMRMemberHelper {

    public static DimMemberInfo memberDisplayInfoConvertTo(EMRMemberDisplayInfo info) {
        // Null in gives null out; the list forms keep such nulls as null entries.
        if (info == null) {
            return null;
        }
        DimMemberInfo member = new DimMemberInfo();
        member.setId(info.getId());
        member.setNumber(info.getNumber());
        member.setName(info.getName());
        member.setRange(info.getRange());
        return member;
    }

    public static List<DimMemberInfo> memberDisplayInfoConvertTo(List<EMRMemberDisplayInfo> infos) {
        List<DimMemberInfo> members = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (infos != null) {
            infos.forEach(info -> members.add(memberDisplayInfoConvertTo(info)));
        }
        return members;
    }

    public static EMRMemberDisplayInfo emrMemberDisplayInfoConvertTo(DimMemberInfo member) {
        if (member == null) {
            return null;
        }
        EMRMemberDisplayInfo info = new EMRMemberDisplayInfo();
        info.setId(member.getId());
        info.setNumber(member.getNumber());
        info.setName(member.getName());
        info.setRange(member.getRange());
        return info;
    }

    public static List<EMRMemberDisplayInfo> emrMemberDisplayInfoConvertTo(List<DimMemberInfo> members) {
        List<EMRMemberDisplayInfo> infos = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (members != null) {
            members.forEach(member -> infos.add(emrMemberDisplayInfoConvertTo(member)));
        }
        return infos;
    }

    /** The members' names, each with the name of its range when it stands for more than itself, joined by ";". */
    public static String getDisplayText(List<DimMemberInfo> members) {
        if (members == null) {
            return "";
        }
        return members.stream().map(m -> {
            RangeEnum range = RangeEnum.getRangeByVal(m.getRange());
            // A missing or VALUE_10 range shows just the name; any other range appends its name in
            // brackets. For example, A with VALUE_10 and B with VALUE_20 give A;B(n), where n is
            // VALUE_20's name.
            return range == null || range == RangeEnum.VALUE_10 ? m.getName() : m.getName() + "(" + range.getName() + ")";
        }).collect(Collectors.joining(";"));
    }

    /** The members' names joined by ",". */
    public static String getDisplayString(List<DimMemberInfo> members) {
        // Unlike getDisplayText, ranges are ignored and the separator is a comma.
        return members == null ? "" : members.stream().map(DimMemberInfo::getName).collect(Collectors.joining(","));
    }

    /** The member of an id of a field of the business model a model is read by; null when there is none. */
    public static DimMemberInfo getMemberById(ModelDisplayInfoEx displayInfo, Long fieldId, Long memberId) {
        // An unknown field or a value field gives a null dimension and so a null result.
        DimensionInfo dimension = EMRFieldHelper.getDimension(EMRFieldHelper.getFieldBean(displayInfo, fieldId, true));
        if (dimension == null) {
            return null;
        }
        // The dimension filter stops an id of another dimension kept in the same entity from
        // matching.
        return DimensionUtils.convertToMemberInfo(QueryServiceHelper.queryOne(dimension.getEntityName(), "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId()), new QFilter("id", "=", memberId)}));
    }

    /** The member of a number of a dimension; null when there is none. */
    public static DimMemberInfo getMemberByNumber(DimensionInfo dimension, String number) {
        // dimension must not be null: its entity name and id are read without a check.
        return DimensionUtils.convertToMemberInfo(QueryServiceHelper.queryOne(dimension.getEntityName(), "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId()), new QFilter("number", "=", number)}));
    }

    /** All members of a dimension, by number. */
    public static List<DimMemberInfo> getMembers(DimensionInfo dimension) {
        List<DimMemberInfo> members = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(dimension.getEntityName(), "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId())}, "number")) {
            members.add(DimensionUtils.convertToMemberInfo(row));
        }
        return members;
    }

    /** The ids of the members the picked members of a field stand for, by their ranges. */
    public static List<Long> getDimSimpleItemByIds(EMRMemberPermInput input) {
        // The field is found by id through a full load of the business model's fields.
        EMRFieldDisplayInfo field = EMRFieldHelper.getFieldBean(input.getModelId(), input.getBizModelId(), input.getFieldId(), true);
        DimensionInfo dimension = EMRFieldHelper.getDimension(field);
        List<Long> ids = new ArrayList<>();
        // An unknown field or a value field gives an empty list, not null.
        if (dimension == null) {
            return ids;
        }
        for (DimMemberInfo picked : memberDisplayInfoConvertTo(input.getMembers())) {
            for (DimMemberInfo member : getRangeMembers(dimension, picked)) {
                // contains keeps each id once, in first-found order, when ranges overlap: picking
                // A with its descendants and also B below A lists B only once.
                if (!ids.contains(member.getId())) {
                    ids.add(member.getId());
                }
            }
        }
        return ids;
    }

    /** The members of a dimension that a picked member (by number) stands for by its range. */
    public static List<DimMemberInfo> getRangeMembers(DimensionInfo dimension, DimMemberInfo picked) {
        RangeEnum range = RangeEnum.getRangeByVal(picked.getRange());
        // All members of the dimension are loaded once, ordered by number, and the tree is walked
        // in memory from this list.
        List<DynamicObject> all = QueryServiceHelper.query(dimension.getEntityName(), "id,number,name,parent",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId())}, "number");
        List<DimMemberInfo> members = new ArrayList<>();
        for (DynamicObject row : all) {
            // Matched by number, not id; every row with that number is expanded.
            if (row.getString("number").equals(picked.getNumber())) {
                // Ranges that include the member itself: none (treated as the member alone),
                // VALUE_10, VALUE_30 and VALUE_40.
                if (range == null || range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_40) {
                    members.add(DimensionUtils.convertToMemberInfo(row));
                }
                // Every range other than none and VALUE_10 reaches below. Example for the tree A >
                // B > C: VALUE_20 gives B; VALUE_30 gives A, B, C; VALUE_40 gives A, B; VALUE_50
                // gives B, C; VALUE_60 gives C.
                if (range != null && range != RangeEnum.VALUE_10) {
                    addBelow(all, row.getLong("id"), range, members);
                }
            }
        }
        return members;
    }

    /** The members below a member that the range takes: children only (20, 40), leaves only (60) or all. */
    private static void addBelow(List<DynamicObject> all, long parentId, RangeEnum range, List<DimMemberInfo> members) {
        // Depth first in the list's number order: each child is added before its own children, so
        // a parent always precedes its descendants.
        for (DynamicObject row : all) {
            if (row.getLong("parent") == parentId) {
                // A member is a leaf when no row names it as parent; this scans the whole list
                // once for each child.
                boolean leaf = all.stream().noneMatch(r -> r.getLong("parent") == row.getLong("id"));
                // Only VALUE_60 skips members that are not leaves, yet it still descends through
                // them.
                if (range != RangeEnum.VALUE_60 || leaf) {
                    members.add(DimensionUtils.convertToMemberInfo(row));
                }
                // VALUE_20 and VALUE_40 stop at the children; every other range recurses to all
                // depths.
                if (range != RangeEnum.VALUE_20 && range != RangeEnum.VALUE_40) {
                    addBelow(all, row.getLong("id"), range, members);
                }
            }
        }
    }

}
