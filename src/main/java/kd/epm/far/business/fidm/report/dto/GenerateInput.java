/*
 * Describes one report to generate: its model, template and name, chapter options, creation time,
 * members keyed by string, entity, permission class and display info. All fields go through plain
 * accessors with no checks.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * One report to generate: model, template, name, members (by dimension number), entity, options.
 */
public class GenerateInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long templateId;
    private String reportName;
    private int desq;
    private boolean edit;
    private boolean mergeChapter;
    private boolean addChapterPageSign;
    /**
     * A java.util.Date, which is mutable; the getter and setter pass the same instance.
     */
    private Date createTime;
    /**
     * A map from a string key to one member. The key scheme is set by whoever fills the map.
     */
    private Map<String, DimMemberInfo> members;
    /**
     * A bare id; the entity's member details travel separately in the members map.
     */
    private Long entityId;
    private Long permClassId;
    private ModelDisplayInfoEx modelDisplayInfoEx;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isMergeChapter() {
        return mergeChapter;
    }

    public void setMergeChapter(boolean mergeChapter) {
        this.mergeChapter = mergeChapter;
    }

    public boolean isAddChapterPageSign() {
        return addChapterPageSign;
    }

    public void setAddChapterPageSign(boolean addChapterPageSign) {
        this.addChapterPageSign = addChapterPageSign;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Map<String, DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimMemberInfo> members) {
        this.members = members;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    public ModelDisplayInfoEx getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelDisplayInfoEx modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }
}
