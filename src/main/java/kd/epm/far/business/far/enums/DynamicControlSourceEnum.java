/*
 * Holds the three source names a preview-parameter dialog may receive. Each constant only carries
 * its string, which is read through getSourceName and compared with the dialog's custom parameter.
 */
package kd.epm.far.business.far.enums;

/**
 * Where a preview-parameter dialog (far_preview_config, custom parameter "previewsource") was
 * opened from; it decides which parameter fields the dialog draws.
 */
public enum DynamicControlSourceEnum {
    /** The analysis designer (canvas) or its list. */
    DESIGNANALYSIS("designanalysis"),
    /** A component of the component repository. */
    MODULEANALYSIS("moduleanalysis"),
    /** The parameters of one component (icon on the component). */
    ICONPARAMETERS("iconparameters");

    private final String sourceName;

    DynamicControlSourceEnum(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
