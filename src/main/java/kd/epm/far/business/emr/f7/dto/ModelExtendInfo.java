/*
 * Holds the two ids as a serializable bean. DatasetPreviewHelper fills it from a dataset's base
 * info, and ModelExtendF7Input and ModelExtendOpenRequst carry it to the pickers.
 */
package kd.epm.far.business.emr.f7.dto;

import java.io.Serializable;

/**
 * The EMR model and business model an EMR member picker reads.
 */
public class ModelExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long emrBizModel;

    public ModelExtendInfo() {
    }

    /**
     * Takes the model id first and the business-model id second.
     */
    public ModelExtendInfo(Long modelId, Long emrBizModel) {
        this.modelId = modelId;
        this.emrBizModel = emrBizModel;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(Long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }
}
