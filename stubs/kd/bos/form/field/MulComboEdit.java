package kd.bos.form.field;

/** Host stand-in: a drop-down field of several values; it keeps the options it offers. */
public class MulComboEdit extends ComboEdit {
}
