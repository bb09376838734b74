/*
 * Categories of logged operations. The constant's name is written into the log's operation name,
 * so renaming a constant changes the logged text.
 */
package kd.epm.far.common.common.log.oplog;

/**
 * What an operation log entry is about.
 */
public enum OperationCategory {
    MODEL,
    ROLE,
    COMMON,
    ANALYSIS_DESIGN,
    CSV,
    CSVCATEGORY,
    DATASET,
    DATASETCATEGORY,
    PIVOT_TABLE,
    REPORT,
    TEMPLATE,
    THEMEANLYSIS
}
