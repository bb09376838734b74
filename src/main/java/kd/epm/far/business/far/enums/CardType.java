/*
 * Fixes the three content kinds a card can hold. Callers read the lower-case code through getType
 * and use it as a field name, so changing a code changes which field is read.
 */
package kd.epm.far.business.far.enums;

/**
 * The kinds of content a home-page card shows (cardtype of far_moduleandcard); each code is the
 * field of far_moduleandcard that holds the content's id.
 */
public enum CardType {
    /** A component of the component repository (module). */
    MODULE("module"),
    /** An analysis published to My Analysis (myanalysis). */
    MYANALYSIS("myanalysis"),
    /** A theme analysis (thematicanalysis). */
    THEMATICANALYSIS("thematicanalysis");

    private final String type;

    CardType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
