package kd.bos.form;

/** Host stand-in: the kind of a confirm box. */
public enum ConfirmTypes {
    Default, Save, Delete
}
