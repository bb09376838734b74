/*
 * Serializable bean for one row of a flat tree list. Rows are linked only through parentId, which
 * DisclosureTreeHelper reads to build trees; the bean holds no logic.
 */
package kd.epm.far.business.fidm.base.dto;

import java.io.Serializable;

/**
 * A node of a disclosure tree: a catalog, or a template under its catalog (type "template"), with
 * the user's permission on it (permClassType: "1" none, "2" read, "3" read and write).
 */
public class DisclosureTreeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Used as the TreeNode id and matched against other rows' parentId.
     */
    private String id;
    /**
     * Null, empty or "0" marks the root for DisclosureTreeHelper.getRoot; any other value is
     * matched against another row's id.
     */
    private String parentId;
    private String number;
    private String name;
    private String type;
    /**
     * Copied to the tree node only when it is not empty.
     */
    private String icon;
    private String permClassType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPermClassType() {
        return permClassType;
    }

    public void setPermClassType(String permClassType) {
        this.permClassType = permClassType;
    }
}
