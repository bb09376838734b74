/*
 * Bundles a dataset's identity, the source its data comes from and its columns. ExpressionDSHelper
 * builds it, and getModelStrategyEx reads dataSrcId and modelType to reach the source model.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataset with its source and its columns, as calculations and filters use it.
 */
public class DatasetCalcInfo {

    private Long id;
    private String number;
    private String name;
    private String type;
    private String dataSrcType;
    private Long dataSrcId;
    /**
     * Filled only when the source is a model with a valid id; otherwise it is null, and
     * getModelStrategyEx then returns null.
     */
    private String modelType;
    /**
     * Starts as an empty list so that ExpressionDSHelper can add to getColumns directly;
     * setColumns with null would break those adds.
     */
    private List<DataSetCaclColumn> columns = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<DataSetCaclColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DataSetCaclColumn> columns) {
        this.columns = columns;
    }
}
