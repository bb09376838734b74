package kd.epm.far.business.common.model;

import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * Lookups in a model's dimension list.
 */
public class DimensionUtils {

    /**
     * The dimension with this id; null when none has it.
     */
    public static DimensionInfo getDimById(List<DimensionInfo> dims, Long dimId) {
        return dims.stream().filter(d -> d.getId().equals(dimId)).findFirst().orElse(null);
    }

    /**
     * The dimension with this number (or short number), in any case; null when none has it.
     */
    public static DimensionInfo getDimByNumber(List<DimensionInfo> dims, String number) {
        return dims.stream().filter(d -> d.getNumber().equalsIgnoreCase(number) || number.equalsIgnoreCase(d.getShortNumber()))
                .findFirst().orElse(null);
    }
}
