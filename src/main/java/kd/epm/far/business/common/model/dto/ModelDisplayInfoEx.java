/*
 * Serializable bundle of a model and the one extra option its type uses. EB models set ebDataset,
 * EMR models set emrBizModel, and the other field stays null. It is kept in the page cache and
 * edited in place when the user changes a picker.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * A disclosure model with the options chosen for it in the model extension control: the EB
 * dataset (its number) of an EB model.
 */
public class ModelDisplayInfoEx implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelDisplayInfo modelDisplayInfo;
    /**
     * Holds the dataset's number, not its id; setElementDefaultValue looks the id up by model and
     * number before filling the field.
     */
    private String ebDataset;

    public ModelDisplayInfo getModelDisplayInfo() {
        return modelDisplayInfo;
    }

    public void setModelDisplayInfo(ModelDisplayInfo modelDisplayInfo) {
        this.modelDisplayInfo = modelDisplayInfo;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    /** The business model (emr_bizmodel id) an EMR model is read by. */
    private Long emrBizModel;

    /**
     * Null when the model is not EMR, or when the model had no business model when the defaults
     * were chosen.
     */
    public Long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(Long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }
}
