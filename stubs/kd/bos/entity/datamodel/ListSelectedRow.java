package kd.bos.entity.datamodel;

import java.io.Serializable;

/** Host stand-in: a row the user selected in a list, by its primary key. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object primaryKeyValue;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    private String number;
    private String name;

    /** The row's number and name, when its entity has them. */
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

    private java.util.Map<String, Object> dataMap;

    /** The row's values as the list showed them. */
    public java.util.Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(java.util.Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    /** The primary key as text, as the platform's row gives it. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
