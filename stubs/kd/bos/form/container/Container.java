package kd.bos.form.container;

import kd.bos.form.control.Control;

/** Host stand-in: a control that holds others. */
public class Container extends Control {
}
