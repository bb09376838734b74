/*
 * Finds the default values of one dimension of a source model. It looks the dimension up in the
 * model's dimension list by short number, asks MemberDefaultHelper for the model's default rows,
 * and returns the row for that dimension's id. When no row matches, it builds a fresh
 * DimDefaultValueVo that carries only the dimension id, or null when the model has no such
 * dimension. Callers therefore never get null back.
 */
package kd.epm.far.business.far;

import kd.epm.far.business.common.dimension.MemberDefaultHelper;
import kd.epm.far.business.common.dimension.dto.MemberDefaultDisplayDto;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.far.model.DimDefaultValueVo;

/**
 * The default values of one dimension of a source model, as MemberDefaultHelper keeps them.
 */
public class DimDefaultValueHelper {

    /** The default values as below, for a model whose data is not read per EB dataset. */
    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum modelType) {
        // Passes a null EB dataset to the four-argument lookup.
        return getDefaultValue(shortNumber, modelId, modelType, null);
    }

    /**
     * The default member and range defaults of the dimension of a short number in a model of a
     * type (for an EB model, of its EB dataset); empty when none are set or the model has no such
     * dimension.
     */
    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum modelType, String ebDataset) {
        // Takes the first dimension whose short number equals the argument, ignoring case. A null
        // shortNumber matches nothing, so dim stays null and the fallback below is used.
        DimensionInfo dim = new ModelStrategyEx(modelId, modelType.getType()).getDim().getDimList().stream()
                .filter(d -> d.getShortNumber().equalsIgnoreCase(shortNumber)).findFirst().orElse(null);
        if (dim != null) {
            ModelDisplayInfoEx info = new ModelDisplayInfoEx();
            // The display info is given only the model id and the model type; the EB dataset is
            // set separately on the wrapper.
            info.setModelDisplayInfo(new ModelDisplayInfo(modelId, null, null, modelType.getType()));
            info.setEbDataset(ebDataset);
            for (MemberDefaultDisplayDto row : MemberDefaultHelper.getList(info)) {
                // Rows are matched on dimension id, so the first row for the dimension wins.
                if (dim.getId().equals(row.getDimId())) {
                    return row.getDimDefaultValueVo();
                }
            }
        }
        // Fallback for "no default row" or "no such dimension": the member id stays 0, the default
        // value stays null and the range list stays empty.
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setDimId(dim == null ? null : dim.getId());
        return vo;
    }
}
