/*
 * Tells AnalysisDataHandler whether its single member map is used for linkage filtering or for
 * drill-down.
 */
package kd.epm.far.business.far.enums;

/**
 * How a component's data is narrowed by another action: linkage from another component or a
 * drill-down along the component's own path.
 */
public enum MoudleLinkageEnum {
    LINKAGE,
    DRILLING
}
