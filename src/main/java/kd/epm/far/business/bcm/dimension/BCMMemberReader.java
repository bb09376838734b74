package kd.epm.far.business.bcm.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the consolidation product's models (bcm_model) for member lookups.
 */
public class BCMMemberReader {

    /**
     * The number of a consolidation model; null when there is none.
     */
    public static String findModelNumberById(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("number");
    }
}
