package kd.bos.form.control;

/** Host stand-in: a side of a split container. */
public enum SplitDirection {
    left, right, up, down
}
