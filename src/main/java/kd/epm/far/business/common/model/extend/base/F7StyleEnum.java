/*
 * Each place carries a one-character code, "1" to "3", distinct per constant, returned by getIndex
 * for use where the place is passed as text.
 */
package kd.epm.far.business.common.model.extend.base;

/**
 * The places a member picker of an extend model (the EMR F7 area) is shown in; the page shows
 * its items in the style of the place.
 */
public enum F7StyleEnum {
    ReportList("1"),
    ReportEdit("2"),
    DimDefaultValueEdit("3");

    private final String index;

    F7StyleEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
