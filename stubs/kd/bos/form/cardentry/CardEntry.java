package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * Host stand-in: an entry shown as cards. A child control of a card row is shown or hidden per
 * row; the form records it as "KEY[ROW]" (see the view's visible state).
 */
public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            view.setVisible(visible, key + "[" + row + "]");
        }
    }
}
