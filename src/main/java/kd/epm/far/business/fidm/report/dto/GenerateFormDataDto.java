/*
 * Holds the values entered in the generate dialog as public fields with no accessors. They cover
 * the model, the template, naming and chapter options, and the computation settings.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The values of the generate dialog.
 */
public class GenerateFormDataDto implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long dmModelId;
    public Long tempalteId;
    public Long permClassId;
    public String reportName;
    public boolean useNameRule;
    public boolean isEdit;
    public boolean isToReport;
    public boolean isMergeChapter;
    public boolean isAddChapterPageSign;
    /**
     * These four fields have the same names and types as the fields of GenerateInputFormular.
     */
    public String unit;
    public boolean decimalEnable;
    public int decimal;
    public List<String> moduleRange;
}
