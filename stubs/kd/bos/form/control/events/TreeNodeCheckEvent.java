package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: a node of a tree control was ticked or unticked; the source is the tree. */
public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Object parentNodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Object parentNodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
