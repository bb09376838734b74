/*
 * Turns a flat list of DisclosureTreeDto rows, linked by parentId, into TreeNode controls and
 * answers lookups on that list. A caller finds the root with getRoot, creates its TreeNode, then
 * calls setEntryNode with the root's id to attach all descendants recursively. spreadAllNode can
 * then open every node. getTreeIds gathers the ids of a subtree from the flat list without
 * building nodes.
 */
package kd.epm.far.business.fidm.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;

/**
 * Builds tree controls from the flat node lists of the disclosure trees (the root has no parent).
 */
public class DisclosureTreeHelper {

    public static DisclosureTreeDto getRoot(List<DisclosureTreeDto> list) {
        if (list == null) {
            return null;
        }
        for (DisclosureTreeDto dto : list) {
            // The first row whose parent id is null, empty or "0" is taken, and any later such
            // rows are ignored.
            if (dto.getParentId() == null || dto.getParentId().isEmpty() || "0".equals(dto.getParentId())) {
                return dto;
            }
        }
        return null;
    }

    /** Adds the children of the parent id under the node, and theirs below them. */
    public static void setEntryNode(TreeNode node, List<DisclosureTreeDto> list, String parentId) {
        for (DisclosureTreeDto dto : list) {
            // Children are added in list order. Each call scans the whole list, so building n rows
            // costs about n*n comparisons.
            if (parentId.equals(dto.getParentId())) {
                TreeNode child = new TreeNode(parentId, dto.getId(), dto.getName());
                if (dto.getIcon() != null && !dto.getIcon().isEmpty()) {
                    child.setIcon(dto.getIcon());
                }
                node.addChild(child);
                setEntryNode(child, list, dto.getId());
            }
        }
    }

    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }

    public static TreeNode findFocusNodeById(TreeNode root, String id) {
        // A null id gives null without searching; any other id is looked up in the TreeNode's own
        // search.
        return id == null ? null : root.getTreeNode(id);
    }

    public static DisclosureTreeDto findDtoById(List<DisclosureTreeDto> list, String id) {
        for (DisclosureTreeDto dto : list) {
            // Every row must have a non-null id, or this throws NullPointerException.
            if (dto.getId().equals(id)) {
                return dto;
            }
        }
        return null;
    }

    /** The id and the ids of all nodes below it. */
    public static List<String> getTreeIds(List<DisclosureTreeDto> list, String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        // The list grows while it is walked, breadth first. For id A with children B and C, and D
        // under B, ids becomes [A, B, C, D]. The contains check keeps duplicates out, so no id is
        // visited twice.
        for (int i = 0; i < ids.size(); i++) {
            for (DisclosureTreeDto dto : list) {
                if (ids.get(i).equals(dto.getParentId()) && !ids.contains(dto.getId())) {
                    ids.add(dto.getId());
                }
            }
        }
        return ids;
    }
}
