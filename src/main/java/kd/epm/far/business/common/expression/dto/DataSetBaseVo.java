/*
 * Carries a dataset's id, number, name and type as plain strings for the list;
 * ExpressionDSHelper.getDatasets fills it through the four-argument constructor.
 */
package kd.epm.far.business.common.expression.dto;

/**
 * A dataset as the designer's dataset list shows it.
 */
public class DataSetBaseVo {

    /**
     * Kept as text rather than a long, because it is read with getString from the query row.
     */
    private String id;
    private String number;
    private String name;
    private String type;

    public DataSetBaseVo() {
    }

    public DataSetBaseVo(String id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }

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
}
