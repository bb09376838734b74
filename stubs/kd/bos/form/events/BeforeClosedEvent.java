package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a form is about to close (source: its view); a cancel keeps it open. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether unsaved changes are to be checked: the user closes the form. */
    public boolean isCheckDataChange() {
        // Always true in this stub, while the platform's event lets a plug-in turn the
        // unsaved-changes check off with setCheckDataChange(false).
        return true;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
