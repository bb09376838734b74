package kd.bos.form.control.events;

/** Host stand-in: hears clicks on the nodes of a tree control. */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent event) {
    }
}
