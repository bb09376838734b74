/*
 * Bundles the model with its options and the list of dimension default values handed to the
 * editor. Both are fixed at construction and returned exactly as given, so the list is shared with
 * whoever built it rather than copied.
 */
package kd.epm.far.business.common.dimension.dto;

import java.util.List;

import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.far.model.DimDefaultValueVo;

/**
 * What the default values editor of an EMR model opens with: the model with its options and the
 * default values of the dimensions to edit.
 */
public class MemberDefaultEditInput {

    private final ModelDisplayInfoEx modelDisplayInfoEx;
    private final List<DimDefaultValueVo> volist;

    public MemberDefaultEditInput(ModelDisplayInfoEx modelDisplayInfoEx, List<DimDefaultValueVo> volist) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
        this.volist = volist;
    }

    public ModelDisplayInfoEx getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public List<DimDefaultValueVo> getVolist() {
        return volist;
    }
}
