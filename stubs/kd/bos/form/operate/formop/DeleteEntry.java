package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** Host stand-in: the operation that deletes the focused rows of an entry. */
public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String operateKey, IFormView view, String entryKey) {
        super(operateKey, view);
        this.entryKey = entryKey;
    }

    /** The focused row of the entry grid (-1 for none). */
    public int getListFocusRow() {
        kd.bos.form.control.EntryGrid grid = getView().getControl(entryKey);
        return grid == null ? -1 : grid.getSelectedRow();
    }
}
