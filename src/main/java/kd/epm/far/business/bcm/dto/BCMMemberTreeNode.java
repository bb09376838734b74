/*
 * Holds a number, name and leaf flag fixed in the constructor, plus an id set afterwards;
 * findMemberByNumber builds the node and then sets the id.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * A member of a dimension of a consolidation model, as a node of its member tree: its number, name
 * and whether it is a leaf (a detail member). NotFoundTreeNode stands for a member not found.
 */
public class BCMMemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Built with a null number and name and with leaf false; this one instance is returned for
     * every miss, and no id is set on it.
     */
    public static final BCMMemberTreeNode NotFoundTreeNode = new BCMMemberTreeNode(null, null, false);

    private final String number;
    private final String name;
    private final boolean leaf;

    public BCMMemberTreeNode(String number, String name, boolean leaf) {
        this.number = number;
        this.name = name;
        this.leaf = leaf;
    }

    /** The member's id; null for NotFoundTreeNode. */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
