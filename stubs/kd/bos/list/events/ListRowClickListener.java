package kd.bos.list.events;

/** Host stand-in: hears list row clicks. */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
