package kd.bos.form;

/** Host stand-in: the user's answer to a confirm box (OK counts as Yes). */
public enum MessageBoxResult {
    Yes, No, Cancel
}
