package kd.epm.far.common.common.log.oplog;

/**
 * Which operation an operation log entry records.
 */
public enum OperationName {
    CREATE,
    ENABLE,
    DISABLE,
    DELETE,
    IMPORT,
    LOOK,
    COPY,
    EXPORT_DATA,
    CLICK_IMPORT,
    DELETE_MODEL
}
