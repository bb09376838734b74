/*
 * Maps the two editing styles of a dataset to their stored codes: "1" for the guide and "2" for
 * the query page.
 */
package kd.epm.far.business.common.enums;

/**
 * How a dataset is edited (currentstyle of fidm_dataset): on the query page or in the guide.
 */
public enum DatasetStyleEnum {
    /** Made step by step in the guide pop-up. */
    GUIDE("1"),
    /** Made on the query (display) page. */
    QUERY("2");

    private final String type;

    DatasetStyleEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
