package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: a button is about to be clicked; a cancel stops the click. */
public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
