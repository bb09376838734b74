package kd.bos.form.control.events;

/** Host stand-in: hears the ticks of a started progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
