package kd.bos.exception;

/** Host stand-in: a business error whose message the host shows to the user. */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
