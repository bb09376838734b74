/*
 * Describes one picker to the picker area as a serializable bean. DatasetPreviewHelper builds one
 * for each current-member range row with several members allowed, a pick required, nothing picked
 * and the ReportList style. The full constructor sets everything except readOnly, which stays
 * false until setReadOnly is called.
 */
package kd.epm.far.business.emr.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;

/**
 * One member picker of an EMR picker area: the field it picks members of, its caption, whether it
 * takes several members, whether a member must be picked, the members picked so far, its style (an
 * F7StyleEnum index) and whether it is read only.
 */
public class ModelExtendF7ItemInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fieldId;
    private String name;
    private boolean mutil;
    private boolean must;
    private List<EMRMemberDisplayInfo> members;
    /**
     * Stored as the text that F7StyleEnum.getIndex() returns, for example
     * F7StyleEnum.ReportList.getIndex() in the preview.
     */
    private String f7Style;
    private boolean readOnly;

    /**
     * Leaves members null, unlike the full constructor.
     */
    public ModelExtendF7ItemInput() {
    }

    public ModelExtendF7ItemInput(Long fieldId, String name, boolean mutil, boolean must, List<EMRMemberDisplayInfo> members, String f7Style) {
        this.fieldId = fieldId;
        this.name = name;
        this.mutil = mutil;
        this.must = must;
        // Null becomes an empty list, so a new picker always has a list to show.
        this.members = members == null ? new ArrayList<>(1) : members;
        this.f7Style = f7Style;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public List<EMRMemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<EMRMemberDisplayInfo> members) {
        this.members = members;
    }

    public String getF7Style() {
        return f7Style;
    }

    public void setF7Style(String f7Style) {
        this.f7Style = f7Style;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
