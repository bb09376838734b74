/*
 * Holds one request to recompute a chapter's components, and ReportModuleResetService.reset reads
 * it. It supplies the report and chapter ids for the result, the dimensions that become dataset
 * members, the items or the reset-all choice, and the fields of the Word upload.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * A recomputation of a report chapter's components: report, chapter, the components (all or failed only), the document.
 */
public class ModuleResetInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long reportId;
    private Long chapterId;
    private Long htmlNodeId;
    /**
     * Turned into dataset members by getParams. A dimension with no short number or no numbered
     * members adds nothing.
     */
    private List<DimensionInfo> dimensionInfos;
    private ModelDisplayInfoEx modelDisplayInfoEx;
    /**
     * When this is null or empty, reset takes the items from the stored document instead.
     */
    private List<JSONObject> moduleList;
    /**
     * Used only when the items come from the stored document. True takes every item, false only
     * those marked "error".
     */
    private boolean resetAll;
    /**
     * Together with a non-null sourceUrl, this makes reset upload the document and return its URL
     * as the result's content.
     */
    private boolean resetWord;
    /**
     * Passed with sourceUrl and urlPrefix to DisclosureFileHelper.uploadTempFile.
     */
    private String fileName;
    private String modifyName;
    private String sourceUrl;
    private String urlPrefix;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getHtmlNodeId() {
        return htmlNodeId;
    }

    public void setHtmlNodeId(Long htmlNodeId) {
        this.htmlNodeId = htmlNodeId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public ModelDisplayInfoEx getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelDisplayInfoEx modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    public boolean isResetAll() {
        return resetAll;
    }

    public void setResetAll(boolean resetAll) {
        this.resetAll = resetAll;
    }

    public boolean isResetWord() {
        return resetWord;
    }

    public void setResetWord(boolean resetWord) {
        this.resetWord = resetWord;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
