/*
 * Holds the report template id and the area within it that a dataset reads.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * The report template and area a dataset reads.
 */
public class DatasetTemplateVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    /**
     * The area is kept as text, exactly as the caller supplies it.
     */
    private String area;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
