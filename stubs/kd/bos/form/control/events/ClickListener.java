package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: hears a button click. */
public interface ClickListener {
    void click(EventObject evt);
}
