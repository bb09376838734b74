package kd.epm.epbs.common.util;

import java.io.Serializable;

/** EPM base module replacement: the answer of a page to a message: whether it was handled, and why not. */
public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String message;

    public EpbsOperationResult() {
        this(true, null);
    }

    public EpbsOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** What the answering page did (its op code), and the data it answers with. */
    private String opCode;
    private T data;

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
