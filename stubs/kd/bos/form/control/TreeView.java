package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Host stand-in: a tree control. The plug-ins set its nodes; it keeps what the browser shows: the
 * nodes, the focused node and the selected and ticked ones (its TreeState). A node the user clicks
 * is focused and, in a tree without several choices (not multi), the only one selected; a node the
 * user ticks is selected too (in a tree that is not multi, alone). The listeners hear both.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** The top nodes, with their children. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node of the id in the tree; null when there is none. */
    public TreeNode getNode(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds a node under its parent, or at the top; a node of an id already there replaces it. */
    public void addNode(TreeNode node) {
        if (getNode(node.getId()) != null) {
            updateNode(node);
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    /** Shows a node of the tree anew: it replaces the node of its id. */
    public void updateNode(TreeNode node) {
        replace(nodes, node);
    }

    private static boolean replace(List<TreeNode> list, TreeNode node) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).getId().equals(node.getId())) {
                list.set(i, node);
                return true;
            }
            if (replace(list.get(i).getChildren(), node)) {
                return true;
            }
        }
        return false;
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNode = null;
        treeState.selected.clear();
        treeState.checked.clear();
    }

    public void expand(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> shown = nodeMap(node);
        treeState.focusNode = shown;
        if (!multi) {
            treeState.selected.clear();
            treeState.selected.put(node.getId(), shown);
            treeState.checked.retainAll(java.util.Collections.singleton(node.getId()));
        }
    }

    public void checkNode(TreeNode node) {
        treeState.selected.put(node.getId(), nodeMap(node));
        treeState.checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(this::checkNode);
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            treeState.selected.remove(id);
            treeState.checked.remove(id);
        }
    }

    /** The node as the tree state gives it: id, parentid, text and whether it has children. */
    private Map<String, Object> nodeMap(TreeNode node) {
        TreeNode shown = getNode(node.getId()) != null ? getNode(node.getId()) : node;
        Map<String, Object> map = new HashMap<>();
        map.put("id", shown.getId());
        map.put("parentid", shown.getParentid());
        map.put("text", shown.getText());
        map.put("isParent", shown.getChildren() != null && !shown.getChildren().isEmpty());
        return map;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks a node. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + key);
        }
        focusNode(node);
        TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), nodeId);
        new ArrayList<>(nodeClickListeners).forEach(l -> l.treeNodeClick(event));
    }

    /** The user ticks a node, or unticks a ticked one. */
    public void treeNodeCheck(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + key);
        }
        boolean checked = !treeState.checked.contains(nodeId);
        if (checked) {
            if (!multi) {
                uncheckNodes(new ArrayList<>(treeState.checked));
            }
            checkNode(node);
        } else {
            uncheckNodes(java.util.Collections.singletonList(nodeId));
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, node.getParentid(), checked);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }

    /** Host stand-in: what the tree shows as chosen: the focused node, the selected and ticked ones. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final Map<String, Map<String, Object>> selected = new LinkedHashMap<>();
        private final Set<String> checked = new LinkedHashSet<>();

        /** The focused node (id, parentid, text, isParent); null when none is. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        /** The id of the focused node; null when none is. */
        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return new ArrayList<>(selected.values());
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected.keySet());
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    /** Shows nodes of the tree anew (see updateNode). */
    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    /** The plug-in clicks a node, as the user does. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeNodeClick(nodeId);
    }
}
