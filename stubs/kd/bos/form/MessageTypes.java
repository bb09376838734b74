package kd.bos.form;

/** Host stand-in: the kind of a message box. */
public enum MessageTypes {
    Default, Commit
}
