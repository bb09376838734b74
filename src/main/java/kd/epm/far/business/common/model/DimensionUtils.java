/*
 * Lookups and conversions over a model's dimension list: find a dimension by id or number, order
 * dimensions for display, and turn members into front-end maps or read them from rows.
 */
package kd.epm.far.business.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * Lookups in a model's dimension list.
 */
public class DimensionUtils {

    /** The dimensions pages show first, in this order (by number, in any case); the others follow in their own order. */
    private static final List<String> LEADING_DIMS = Arrays.asList("entity", "scenario", "year", "fy", "period",
            "budgetperiod", "currency", "version");

    /**
     * The dimension with this id; null when none has it.
     */
    public static DimensionInfo getDimById(List<DimensionInfo> dims, Long dimId) {
        // The ids are compared with equals, so a null dimId matches nothing and gives null.
        return dims.stream().filter(d -> d.getId().equals(dimId)).findFirst().orElse(null);
    }

    /**
     * The dimension with this number (or short number), in any case; null when none has it.
     */
    public static DimensionInfo getDimByNumber(List<DimensionInfo> dims, String number) {
        // A dimension with no short number can still match by number; a null number argument
        // throws.
        return dims.stream().filter(d -> d.getNumber().equalsIgnoreCase(number) || number.equalsIgnoreCase(d.getShortNumber()))
                .findFirst().orElse(null);
    }

    /**
     * The dimensions in the order pages show them: entity, scenario, year, period, currency and
     * version first, the others after them in their own order. The model type does not change it.
     */
    public static List<DimensionInfo> sortDimList(String modelType, List<DimensionInfo> dims) {
        // Sorts a copy and leaves the caller's list unchanged.
        List<DimensionInfo> sorted = new ArrayList<>(dims);
        // Leading dimensions sort by their place in LEADING_DIMS, and all others share key 8. The
        // sort is stable, so the others keep their input order. For example, Account, Year and
        // Entity get keys 8, 2 and 0 and come out as Entity, Year, Account.
        sorted.sort(Comparator.comparingInt(d -> {
            int index = LEADING_DIMS.indexOf(d.getNumber().toLowerCase());
            return index < 0 ? LEADING_DIMS.size() : index;
        }));
        return sorted;
    }

    /** A member as the front end takes it: id (as text), number and name. */
    public static Map<String, Object> dimMemberConvertToMap(DimMemberInfo member) {
        Map<String, Object> map = new HashMap<>(4);
        // A null id stays null rather than becoming the text "null".
        map.put("id", member.getId() == null ? null : member.getId().toString());
        map.put("number", member.getNumber());
        map.put("name", member.getName());
        return map;
    }

    public static List<Map<String, Object>> dimMemberConvertToMap(List<DimMemberInfo> members) {
        // Keeps the input order; an empty list gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>(members.size());
        for (DimMemberInfo member : members) {
            list.add(dimMemberConvertToMap(member));
        }
        return list;
    }

    /** The member of a member row (id, number, name); null without a row. */
    public static DimMemberInfo convertToMemberInfo(DynamicObject row) {
        if (row == null) {
            return null;
        }
        DimMemberInfo member = new DimMemberInfo();
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        return member;
    }
}
