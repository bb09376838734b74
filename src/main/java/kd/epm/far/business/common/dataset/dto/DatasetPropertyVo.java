/*
 * Describes one dataset column. The type field says what kind of column it is (a ColumnTypeEnum
 * code), and paramType says how its value is supplied when the data is read (a ColumnParamTypeEnum
 * code). The column may also carry filters on its values.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a dataset: a dimension's name/number column, a property or a measure.
 */
public class DatasetPropertyVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id and the number are separate fields, and nothing here derives one from the other.
     */
    private String id;
    private String number;
    private String name;
    private String source;
    /**
     * Boxed, so null can mean the kind was never set; compare it with ColumnTypeEnum.getCode()
     * rather than with an ordinal.
     */
    private Integer type;
    /**
     * Boxed so that null can represent a fixed value; compare it with
     * ColumnParamTypeEnum.getCode().
     */
    private Integer paramType;
    private String varNum;
    private String propertyNumber;
    /**
     * Starts as an empty list, so a column read from JSON without filters still returns a list. A
     * setter can replace it with null. Each entry is one comparison, e.g. {">=", "100"}.
     */
    private List<DatasetFilterVo> filters = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    /** The dimension (or field) the column belongs to. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** The kind of column: a ColumnTypeEnum code. */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /** How it is given when read: a ColumnParamTypeEnum code; null for a fixed value. */
    public Integer getParamType() {
        return paramType;
    }

    public void setParamType(Integer paramType) {
        this.paramType = paramType;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }

    public String getPropertyNumber() {
        return propertyNumber;
    }

    public void setPropertyNumber(String propertyNumber) {
        this.propertyNumber = propertyNumber;
    }

    /** The filters on the column's values; empty for none. */
    public List<DatasetFilterVo> getFilters() {
        return filters;
    }

    public void setFilters(List<DatasetFilterVo> filters) {
        this.filters = filters;
    }
}
