package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Host stand-in: the editor of a field. */
public class FieldEdit extends Control {
}
