/*
 * Holds one checked node of a dataset column tree as plain bean properties, so it can be filled
 * from the tree's node data and carried with the page state.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * A checked node of a dataset column tree, read from the tree's node data (id, text, parentid,
 * isParent).
 */
public class CheckTreeNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String text;
    /**
     * Id of the node above this one, which ties a column node to the dimension or field node whose
     * isParent flag is true.
     */
    private String parentid;
    private boolean isParent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    /** Whether the node is a dimension (or field) node that holds column nodes. */
    public boolean isParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }
}
