package kd.bos.form;

/** Host stand-in: the user's answer to a confirm box (OK counts as Yes). */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    /** The answer's number, by which a confirm box names its buttons. */
    public int getValue() {
        return value;
    }
}
