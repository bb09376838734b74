package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * The content of an EMR dataset edited in its edit form; none is edited when the base info is
 * opened from the dataset list.
 */
public class EditInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
