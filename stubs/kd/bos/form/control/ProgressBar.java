package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Host stand-in: a progress bar. Once started, the browser's timer ticks it (tick()); each tick
 * asks the listeners for the percent to show, and 100 stops it.
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One tick of the browser's timer. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this, percent);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        percent = event.getProgress();
        started = percent < 100;
    }
}
