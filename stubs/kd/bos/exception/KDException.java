package kd.bos.exception;

/** Host stand-in: the platform's runtime exception; the host shows its message to the user. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }
}
