/*
 * Passes a model id straight to BCMMemberReader, which queries bcm_model for the number; no logic
 * is added here.
 */
package kd.epm.far.business.bcm;

import kd.epm.far.business.bcm.dimension.BCMMemberReader;

/**
 * The consolidation product's models as the dimension pages read them.
 */
public class BCMDimensionHelper {

    /** The number of a consolidation model; null when there is none. */
    public static String findModelNumberById(Long modelId) {
        return BCMMemberReader.findModelNumberById(modelId);
    }
}
