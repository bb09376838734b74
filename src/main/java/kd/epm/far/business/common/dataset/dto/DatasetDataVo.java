/*
 * Holds everything that describes a dataset's columns and source, as a bean read from and written
 * to JSON. The column list, the hidden set and the source objects are plain fields, and nothing
 * here keeps them consistent with each other. The filter panel is stored as raw JSON text and is
 * parsed only when asked for.
 */
package kd.epm.far.business.common.dataset.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * The columns and source details of a dataset (data of fidm_dataset_single, as JSON).
 */
public class DatasetDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DatasetPropertyVo> columns;
    /**
     * Numbers of the hidden columns; because it is a Set, each number is held at most once.
     */
    private Set<String> hideColumns;
    private DatasetMetadataVo metadata;
    private DatasetVoucherVo datasetVoucherVo;
    private DatasetTemplateVo template;
    private SourceEntityVo sourceEntityVo;
    /** The filter panel of a pivot (JSON). */
    private String param;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /** The filter panel read from its JSON; an error when it is not JSON. */
    @JSONField(serialize = false)
    public Object getSerializedParam() {
        // The parsed form is left out when this object is written to JSON, so param remains the
        // only stored copy. The text is parsed again on every call, so changes to the returned
        // object never reach param.
        return param == null ? null : JSON.parse(param);
    }

    public List<DatasetPropertyVo> getColumns() {
        return columns;
    }

    public void setColumns(List<DatasetPropertyVo> columns) {
        this.columns = columns;
    }

    public Set<String> getHideColumns() {
        return hideColumns;
    }

    public void setHideColumns(Set<String> hideColumns) {
        this.hideColumns = hideColumns;
    }

    public DatasetMetadataVo getMetadata() {
        return metadata;
    }

    public void setMetadata(DatasetMetadataVo metadata) {
        this.metadata = metadata;
    }

    public DatasetVoucherVo getDatasetVoucherVo() {
        return datasetVoucherVo;
    }

    public void setDatasetVoucherVo(DatasetVoucherVo datasetVoucherVo) {
        this.datasetVoucherVo = datasetVoucherVo;
    }

    public DatasetTemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(DatasetTemplateVo template) {
        this.template = template;
    }

    public SourceEntityVo getSourceEntityVo() {
        return sourceEntityVo;
    }

    public void setSourceEntityVo(SourceEntityVo sourceEntityVo) {
        this.sourceEntityVo = sourceEntityVo;
    }
}
