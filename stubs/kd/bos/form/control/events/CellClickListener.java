package kd.bos.form.control.events;

/** Host stand-in: hears clicks on the cells of an entry grid. */
public interface CellClickListener {
    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
