package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: the user entered a text in a search box. */
public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
