package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: an event a custom control sends from the browser; the source is the control. */
public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
