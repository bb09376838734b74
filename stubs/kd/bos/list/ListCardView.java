package kd.bos.list;

import kd.bos.form.control.Control;

/** Host stand-in: the card view of a list. */
public class ListCardView extends Control {
}
