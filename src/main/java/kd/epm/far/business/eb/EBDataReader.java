/*
 * Passes model reads to EbServiceHelper.getModel, which queries epm_model by id.
 */
package kd.epm.far.business.eb;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the budgeting product's models.
 */
public class EBDataReader {

    /** A model (id, number, name, shownumber); null when there is none. */
    public static DynamicObject getModel(Long modelId) {
        return EbServiceHelper.getModel(modelId);
    }
}
