package kd.epm.far.business.common.dataset.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the data that datasets rest on.
 */
public class DatasetDataReader {

    /**
     * The disclosure model (fidm_model) of an id; null when there is none.
     */
    public static DynamicObject getModel(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
    }
}
