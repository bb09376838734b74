/*
 * Makes platform error codes whose message format is a bare "%s", so an exception's own text is
 * shown unchanged.
 */
package kd.epm.far.common.common;

import kd.bos.exception.ErrorCode;

/**
 * The error codes of the product: a code whose message is the text the exception is given.
 */
public class FiBcmErrorCode {

    public static ErrorCode create(String code) {
        return new ErrorCode(code, "%s");
    }
}
