/*
 * A serializable snapshot of a template that DisclosureTemplateHelper.getTemplateDto fills from
 * the template record and its default-member and parameter-dimension entries. getTemplateDimKey
 * reads both lists to build the template's dimension ids.
 */
package kd.epm.far.business.fidm.template.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A template with its default and parameter dimensions.
 */
public class Template implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private Long modelId;
    /**
     * One element per row of the defmembentry entry, carrying dimension, member and view ids.
     */
    private List<TemplateDimension> templateDimensions;
    /**
     * One element per row of the parammembentry entry; getTemplateDto sets only the dimension id
     * here.
     */
    private List<TemplateDimension> templateParamDimensions;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<TemplateDimension> getTemplateDimensions() {
        return templateDimensions;
    }

    public void setTemplateDimensions(List<TemplateDimension> templateDimensions) {
        this.templateDimensions = templateDimensions;
    }

    public List<TemplateDimension> getTemplateParamDimensions() {
        return templateParamDimensions;
    }

    public void setTemplateParamDimensions(List<TemplateDimension> templateParamDimensions) {
        this.templateParamDimensions = templateParamDimensions;
    }
}
