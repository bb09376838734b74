/*
 * Immutable, serializable record of one control the model extension control built.
 * ModelExtendControlHelper uses its sign to choose the picker filter and to decide which option a
 * field change updates.
 */
package kd.epm.far.business.common.model.extend.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * A control that the model extension control built: its sign (field key), the class of its
 * element, and the model with the options it was built for.
 */
public class ModelExtendControlItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The reference is final but the object is not: getPropertyChangedValue writes the user's pick
     * into it.
     */
    private final ModelDisplayInfoEx displayInfo;
    private final String f7SignType;
    /**
     * Matched ignoring case against ModelExtendControlHelper.EBDATASET and EMRBIZMODEL.
     */
    private final String f7Sign;

    public ModelExtendControlItem(ModelDisplayInfoEx displayInfo, String f7SignType, String f7Sign) {
        this.displayInfo = displayInfo;
        this.f7SignType = f7SignType;
        this.f7Sign = f7Sign;
    }

    public ModelDisplayInfoEx getDisplayInfo() {
        return displayInfo;
    }

    public String getF7SignType() {
        return f7SignType;
    }

    public String getF7Sign() {
        return f7Sign;
    }
}
