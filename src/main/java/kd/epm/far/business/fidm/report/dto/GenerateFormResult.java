/*
 * Holds what the generate dialog hands back. It carries one GenerateInput per report, the chosen
 * dimensions, the operation type, a flag for opening the report detail and the computation
 * settings, all through plain accessors.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * What the generate dialog returns: the reports to generate, the chosen dimensions, the operation, whether to open the first report, the computation options.
 */
public class GenerateFormResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<GenerateInput> inputList;
    private List<DimensionInfo> dimList;
    private String operType;
    /**
     * Starts as false rather than null, so a caller that never sets it still reads a usable flag.
     */
    private Boolean goToReportDetail = false;
    /**
     * These settings drive the String overload of ReportModuleResetService.calculate. A null value
     * there computes every item without unit division or rounding.
     */
    private GenerateInputFormular formularInput;

    public List<GenerateInput> getInputList() {
        return inputList;
    }

    public void setInputList(List<GenerateInput> inputList) {
        this.inputList = inputList;
    }

    public List<DimensionInfo> getDimList() {
        return dimList;
    }

    public void setDimList(List<DimensionInfo> dimList) {
        this.dimList = dimList;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public Boolean getGoToReportDetail() {
        return goToReportDetail;
    }

    public void setGoToReportDetail(Boolean goToReportDetail) {
        this.goToReportDetail = goToReportDetail;
    }

    public GenerateInputFormular getFormularInput() {
        return formularInput;
    }

    public void setFormularInput(GenerateInputFormular formularInput) {
        this.formularInput = formularInput;
    }
}
