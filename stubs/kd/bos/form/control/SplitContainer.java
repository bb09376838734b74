package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in: a container split in two panels; a panel can be folded away (hidden). */
public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> hidden = new HashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).getVisible().put(key + "." + direction, !hide);
        }
    }

    public boolean isHidden(SplitDirection direction) {
        return Boolean.TRUE.equals(hidden.get(direction));
    }
}
