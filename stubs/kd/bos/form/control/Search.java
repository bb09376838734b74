package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** Host stand-in: a search box; the text the user enters reaches its listeners. */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters a text. */
    public void search(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(enterListeners).forEach(l -> l.search(event));
    }
}
