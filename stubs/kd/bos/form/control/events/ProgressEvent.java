package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: one tick of a progress bar; a listener sets the percent to show. */
public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
