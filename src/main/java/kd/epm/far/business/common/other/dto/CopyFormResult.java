/*
 * Single-field result of a copy: newId holds the id returned by the template copy.
 */
package kd.epm.far.business.common.other.dto;

/**
 * What the copy dialog gives back: the id of the copy.
 */
public class CopyFormResult {

    private Long newId;

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }
}
