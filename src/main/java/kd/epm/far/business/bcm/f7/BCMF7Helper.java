/*
 * Builds a multi-member picker field for a consolidation model's dimension by handing every
 * argument to the model strategy's dimension F7 helper.
 */
package kd.epm.far.business.bcm.f7;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.MulBasedataEdit;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The member pickers of consolidation models.
 */
public class BCMF7Helper {

    /**
     * A several-members field (actionId) of a dimension of a consolidation model; with show its
     * picker opens at once, the members ticked there going to the plug-in named pluginName.
     */
    public static MulBasedataEdit createBasedataEditMultiMember(IFormView view, Long modelId, DimensionInfo dim, String actionId,
                                                                String pluginName, List<DimMemberInfo> selected, boolean isShowRange,
                                                                boolean show) {
        // The strategy is always built with the consolidation type, whatever the model's own type;
        // selected, isShowRange and show are passed through unchanged.
        return new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType()).getDimensionF7()
                .createMultiMemberF7(view, dim, actionId, pluginName, selected, "", isShowRange, show);
    }
}
