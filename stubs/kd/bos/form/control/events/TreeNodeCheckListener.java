package kd.bos.form.control.events;

/** Host stand-in: hears the ticking and unticking of the nodes of a tree control. */
public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
