package kd.bos.form.control.events;

/** Host stand-in: hears a toolbar item click. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
