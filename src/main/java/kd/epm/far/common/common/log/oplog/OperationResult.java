/*
 * Outcome of a logged operation, stored in the log record as the constant's name.
 */
package kd.epm.far.common.common.log.oplog;

/**
 * How a logged operation ended.
 */
public enum OperationResult {
    SUCCESS,
    FAILURE
}
