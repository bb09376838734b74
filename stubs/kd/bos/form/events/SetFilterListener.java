package kd.bos.form.events;

/** Host stand-in: hears that a list is about to query its rows. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
