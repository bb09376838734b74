/*
 * Passes the id of the dataset to preview into the preview form as a serializable bean. The
 * no-argument constructor leaves the id null, and the other constructor sets it.
 */
package kd.epm.far.business.emr.dataset.preview.dto;

import java.io.Serializable;

/**
 * The input of the EMR dataset preview form: the dataset.
 */
public class DatasetPreviewFormInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dsId;

    public DatasetPreviewFormInput() {
    }

    public DatasetPreviewFormInput(Long dsId) {
        this.dsId = dsId;
    }

    public Long getDsId() {
        return dsId;
    }

    public void setDsId(Long dsId) {
        this.dsId = dsId;
    }
}
