/*
 * Looks up one consolidation model row by id through the platform query service, returning only
 * its id, number, name and shown number.
 */
package kd.epm.far.business.bcm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the consolidation product's models (bcm_model).
 */
public class BCMDataReader {

    /** A model (id, number, name, shownumber); null when there is none. */
    public static DynamicObject getModel(Long modelId) {
        // Only these four fields are selected, so any other property of the returned row is not
        // loaded.
        return QueryServiceHelper.queryOne("bcm_model", "id,number,name,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
    }
}
