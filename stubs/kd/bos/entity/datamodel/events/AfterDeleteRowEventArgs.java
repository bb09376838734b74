package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Host stand-in: rows of an entry were deleted (source: the entry). */
public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(Object entryProp, int[] rowIndexs) {
        // This stub drops rowIndexs, which the platform's event keeps.
        super(entryProp);
    }
}
