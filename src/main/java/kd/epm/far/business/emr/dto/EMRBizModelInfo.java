/*
 * Holds a business model's values fixed at construction. All fields are final and there are no
 * setters, so a changed value needs a new instance. Nothing is checked, so any field may be null.
 */
package kd.epm.far.business.emr.dto;

import java.io.Serializable;

/**
 * A business model of an EMR model: its id, number, name, business domain and model type.
 */
public class EMRBizModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed id, so compare it with equals, not ==.
     */
    private final Long id;
    private final String number;
    private final String name;
    private final Long businessDomainId;
    private final String modelType;

    public EMRBizModelInfo(Long id, String number, String name, Long businessDomainId, String modelType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.businessDomainId = businessDomainId;
        this.modelType = modelType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getBusinessDomainId() {
        return businessDomainId;
    }

    public String getModelType() {
        return modelType;
    }
}
