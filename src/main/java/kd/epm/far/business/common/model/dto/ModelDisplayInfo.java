/*
 * Immutable, serializable description of one model (id, number, name, type).
 * ModelExtendControlHelper reads modeltype to decide which extra options the model gets.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * A model offered to create a disclosure model from: its id, number, name and type.
 */
public class ModelDisplayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    /**
     * Compared with DisModelTypeEnum.EB and EMR types to choose between the EB dataset option, the
     * EMR business model option or none.
     */
    private final String modeltype;

    public ModelDisplayInfo(Long id, String number, String name, String modeltype) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.modeltype = modeltype;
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

    public String getModeltype() {
        return modeltype;
    }
}
