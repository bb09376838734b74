/*
 * Builds tree control nodes. createTreeNode makes one node, setEntryNodeDm grows a subtree from a
 * flat parent-linked list by repeated scans, and spreadAllNode opens a finished tree.
 */
package kd.epm.far.common.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Builds the nodes of the tree controls.
 */
public class BCMTreeUtils {

    /** A node with its id, text, data and parent id. */
    public static TreeNode createTreeNode(String id, String text, String data, String parentId) {
        // The constructor takes the parent id first, then the id and the text.
        TreeNode node = new TreeNode(parentId, id, text);
        node.setData(data);
        return node;
    }

    /**
     * Hangs under the node, recursively, the entries of the flat list (maps with id, name,
     * parentid) whose parent is parentId.
     */
    public static void setEntryNodeDm(TreeNode node, List<Map<String, String>> entries, String parentId) {
        // Each call scans the whole list, so n entries cost about n times n checks. Children keep
        // the list's order.
        for (Map<String, String> entry : entries) {
            // An entry that names itself as its parent is skipped, since it would otherwise
            // recurse on itself. A null parentId adds nothing.
            if (parentId != null && parentId.equals(entry.get("parentid")) && !parentId.equals(entry.get("id"))) {
                // The entry's "type" becomes the node's data.
                TreeNode child = createTreeNode(entry.get("id"), entry.get("name"), entry.get("type"), parentId);
                node.addChild(child);
                // The recursion goes depth-first. With A under the root and B under A, the root
                // gets A and A gets B before the scan moves on.
                setEntryNodeDm(child, entries, entry.get("id"));
            }
        }
    }

    /** Opens the node and all nodes below it. */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        // A leaf node may have a null child list, hence the check.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
