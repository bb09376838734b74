package kd.bos.exception;

/** Host stand-in: the platform's runtime exception; the host shows its message to the user. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("###", message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    /** The error's code; an error made from a message only has the general code "###". */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
