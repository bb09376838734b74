package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * The integration metadata (or CSV source) a dataset reads.
 */
public class DatasetMetadataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long metadataId;
    private String metadataType;

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }
}
