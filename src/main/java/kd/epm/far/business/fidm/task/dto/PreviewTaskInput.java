/*
 * Read by the preview job. formParam chooses one chapter by a non-zero chapter id, otherwise all
 * of a template's chapters. Each non-null entry of memberMap becomes a heading line in the
 * document and a one-member dimension in the saved preview data.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;

/**
 * The input of a preview task: the dialog's input and the chosen members by dimension number.
 */
public class PreviewTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private PreviewFormParam formParam;
    private Map<String, DimMemberInfo> memberMap;

    public PreviewFormParam getFormParam() {
        return formParam;
    }

    public void setFormParam(PreviewFormParam formParam) {
        this.formParam = formParam;
    }

    public Map<String, DimMemberInfo> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, DimMemberInfo> memberMap) {
        this.memberMap = memberMap;
    }
}
