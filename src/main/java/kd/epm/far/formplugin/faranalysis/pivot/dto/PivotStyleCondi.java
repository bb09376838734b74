/*
 * Serializable bean with only the implicit no-argument constructor and a getter and setter per
 * field, so it is filled field by field. Every field, including id, index, enabled and the times,
 * is kept as a String. Ordering by index or testing enabled therefore needs explicit parsing by
 * the caller.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;

/**
 * A conditional format of a pivot scheme (far_pivotstylecondi) as the pivot table takes it: which
 * cells or headers (scopes, headers, types) get which styles, in which order, with who made it
 * and when.
 */
public class PivotStyleCondi implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as text, so no numeric conversion happens when a record's id moves into or out of this
     * object.
     */
    private String id;
    private String pivotSchemeId;
    private String name;
    /**
     * scopes, styles and headers are opaque strings here; nothing in this class parses or checks
     * them.
     */
    private String scopes;
    private String styles;
    private String headers;
    private String typeCell;
    private String typeHeader;
    /**
     * A string, so sorting by it directly compares text, and "10" comes before "2".
     */
    private String index;
    /**
     * Also text, not a boolean. Whatever values mark it on or off are compared as strings.
     */
    private String enabled;
    private String createUser;
    private String createTime;
    private String modifyUser;
    private String modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPivotSchemeId() {
        return pivotSchemeId;
    }

    public void setPivotSchemeId(String pivotSchemeId) {
        this.pivotSchemeId = pivotSchemeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getStyles() {
        return styles;
    }

    public void setStyles(String styles) {
        this.styles = styles;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getTypeCell() {
        return typeCell;
    }

    public void setTypeCell(String typeCell) {
        this.typeCell = typeCell;
    }

    public String getTypeHeader() {
        return typeHeader;
    }

    public void setTypeHeader(String typeHeader) {
        this.typeHeader = typeHeader;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
