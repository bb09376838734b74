package kd.bos.form.control.events;

/** Host stand-in: hears a tab selection. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
