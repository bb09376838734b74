package kd.bos.form.field.events;

import java.util.EventObject;

/** Host stand-in: the user picked in a base-data picker; the field holds the pick. */
public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
