/*
 * Reads one budgeting dimension of a model by id.
 */
package kd.epm.far.business.eb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the dimensions of budgeting (EB) models (epm_dimension).
 */
public class EBDimensionHelper {

    /**
     * A dimension of the model (id, number, name, shortnumber, membermodel); null when the model has
     * none of this id. Every dataset of an EB model reads all the model's dimensions.
     */
    public static DynamicObject getEbDimInfoByModelIdAndDimId(Long modelId, Long dimId, String dataset) {
        // Both the model and the id must match, so a dimension id that belongs to another model
        // gives null.
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name,shortnumber,membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("id", "=", dimId)});
    }
}
