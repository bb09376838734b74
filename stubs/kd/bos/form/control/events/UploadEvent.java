package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: files were uploaded to a control; each url is a map (url, name, type, size). */
public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
