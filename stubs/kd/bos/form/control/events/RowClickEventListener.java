package kd.bos.form.control.events;

/** Host stand-in: hears entry row clicks. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
