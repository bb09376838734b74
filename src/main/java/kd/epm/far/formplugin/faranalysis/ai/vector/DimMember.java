/*
 * Immutable value object: every field is final and set only by the constructor, which accepts
 * nulls without checking.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector;

/**
 * A dimension member as the vector repository reads it: id, name, number and its dimension's
 * short number.
 */
public class DimMember {
    private final Long id;
    private final String name;
    private final String number;
    /**
     * Holds the dimension's short number as text, not a reference to a dimension record.
     */
    private final String dimension;

    public DimMember(Long id, String name, String number, String dimension) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dimension = dimension;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDimension() {
        return dimension;
    }
}
