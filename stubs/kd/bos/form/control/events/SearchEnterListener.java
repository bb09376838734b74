package kd.bos.form.control.events;

/** Host stand-in: hears searches in a search box. */
public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
