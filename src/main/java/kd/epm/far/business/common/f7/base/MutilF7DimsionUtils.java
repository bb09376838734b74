/*
 * Searches a filter page's dimension list by dimension number or by field sign.
 */
package kd.epm.far.business.common.f7.base;

import java.util.List;

import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;

/**
 * Finds the dimension of a dimension filter page.
 */
public class MutilF7DimsionUtils {

    /**
     * The dimension with this number (any case); null when none has it.
     */
    public static MutilF7DimsionInfo findMultiDimInfoByDimNumber(List<MutilF7DimsionInfo> infos, String dimNumber) {
        // The first match in list order wins; a null dimNumber matches nothing and gives null.
        return infos.stream().filter(m -> m.getDimensionInfo().getNumber().equalsIgnoreCase(dimNumber)).findFirst().orElse(null);
    }

    /**
     * The dimension whose field has this sign (any case); null when none has it.
     */
    public static MutilF7DimsionInfo findMultiDimInfoByF7Sgin(List<MutilF7DimsionInfo> infos, String f7Sign) {
        // Uses the same first-match rule; the sign comparison ignores case, so "Entity" finds
        // "entity".
        return infos.stream().filter(m -> m.getF7Sgin().equalsIgnoreCase(f7Sign)).findFirst().orElse(null);
    }
}
