/*
 * Bundles the model ids with the pickers to show; DatasetPreviewHelper builds one with a picker
 * for each current-member range row.
 */
package kd.epm.far.business.emr.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What an EMR picker area (emr_f7_area) opens with: the model and business model it reads and its
 * member pickers.
 */
public class ModelExtendF7Input implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelExtendInfo modelExtendInfo;
    private List<ModelExtendF7ItemInput> f7Items;

    public ModelExtendF7Input() {
    }

    public ModelExtendF7Input(ModelExtendInfo modelExtendInfo, List<ModelExtendF7ItemInput> f7Items) {
        this.modelExtendInfo = modelExtendInfo;
        // A null list becomes empty, so a reader can loop without a check; the no-argument
        // constructor leaves the list null.
        this.f7Items = f7Items == null ? new ArrayList<>(1) : f7Items;
    }

    public ModelExtendInfo getModelExtendInfo() {
        return modelExtendInfo;
    }

    public void setModelExtendInfo(ModelExtendInfo modelExtendInfo) {
        this.modelExtendInfo = modelExtendInfo;
    }

    public List<ModelExtendF7ItemInput> getF7Items() {
        return f7Items;
    }

    public void setF7Items(List<ModelExtendF7ItemInput> f7Items) {
        this.f7Items = f7Items;
    }
}
