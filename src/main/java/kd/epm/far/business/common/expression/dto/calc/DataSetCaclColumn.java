/*
 * Holds one column of a dataset for calculations; ExpressionDSHelper fills it from the column maps
 * of DatasetUtil.getColumnsByExpression.
 */
package kd.epm.far.business.common.expression.dto.calc;

/**
 * A column of a dataset: its id (the number), number, name, kind (FidmDataTypeEnum) and, for a
 * dimension column, the dimension it shows.
 */
public class DataSetCaclColumn {

    /**
     * ExpressionDSHelper sets it from the same value as number, so the two fields then hold equal
     * text.
     */
    private String id;
    private String number;
    private String name;
    private String type;
    /**
     * Null when the column's map has no source.
     */
    private String source;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
