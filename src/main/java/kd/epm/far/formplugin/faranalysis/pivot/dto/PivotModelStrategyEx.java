/*
 * Picks the ModelStrategyEx a pivot reads from. A disclosure model uses the one-argument
 * constructor; any other model passes its id together with a model type.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;

/**
 * The model a pivot reads: a disclosure model (fidm_model) under FAR, a consolidation model
 * (bcm_model) in the consolidation product's pivot.
 */
public class PivotModelStrategyEx {

    /** The model of a dataset's source: the disclosure model itself, or the source model of its type. */
    public static ModelStrategyEx getPivotModelStrategyEx(DatasetDto dto) {
        if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dto.getDataSrcType())) {
            return new ModelStrategyEx(dto.getDataSrcId());
        }
        // For any other source type, the model type is resolved from both the source type and the
        // source id, then passed along with the id.
        return new ModelStrategyEx(dto.getDataSrcId(), DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType());
    }

    /** A disclosure model (isFar) or a consolidation model. */
    public static ModelStrategyEx getPivotModelStrategyEx(Long modelId, boolean isFar) {
        // isFar false always means the consolidation type CM, with no lookup.
        return isFar ? new ModelStrategyEx(modelId) : new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
    }
}
