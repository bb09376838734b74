/*
 * A result with a payload: success(data) sets the flag and the data, while fail(message) leaves
 * success false and the data null. Only the factories write the fields.
 */
package kd.epm.far.business.common.util;

/**
 * The outcome of a look-up or an action with its data: success with the data, or a failure with
 * the message to show.
 */
public class ResultInfoEx<T> {

    private boolean success;
    private String message;
    /**
     * Null after fail; a success may also carry null if that is what it was given.
     */
    private T data;

    public static <T> ResultInfoEx<T> success(T data) {
        ResultInfoEx<T> result = new ResultInfoEx<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ResultInfoEx<T> fail(String message) {
        ResultInfoEx<T> result = new ResultInfoEx<>();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
