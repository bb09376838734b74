package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/**
 * Host stand-in: a custom (browser-side) control. The plug-in sends it data, which the view keeps
 * as what the control shows; the control's events reach the plug-ins' customEvent (see
 * kd.bos.host.Host#customEvent).
 */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    /** The data last sent to the control. */
    public Object getData() {
        return data;
    }
}
