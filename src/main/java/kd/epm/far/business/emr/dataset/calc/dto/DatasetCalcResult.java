/*
 * Wraps a dataset calculation's outcome as an immutable pair of result kind and data.
 */
package kd.epm.far.business.emr.dataset.calc.dto;

import java.io.Serializable;

import kd.epm.far.business.emr.dataset.base.DatasetResultTypeEnum;

/**
 * The result of an EMR dataset: its kind (DatasetResultTypeEnum) and data.
 */
public class DatasetCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stores the enum's type text rather than the enum itself; a null enum makes the constructor
     * throw a NullPointerException.
     */
    private final String resultType;
    private final Object data;

    public DatasetCalcResult(DatasetResultTypeEnum resultType, Object data) {
        this.resultType = resultType.getType();
        this.data = data;
    }

    public String getResultType() {
        return resultType;
    }

    public Object getData() {
        return data;
    }
}
