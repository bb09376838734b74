/*
 * A single existence query with both filters combined: the id must exist and its data source type
 * must be the EMR model type, so an unknown id gives false.
 */
package kd.epm.far.business.emr.adapter;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 * Tells the datasets of EMR models from the others.
 */
public class EMRDatasetAdapterHelper {

    /** Whether a dataset reads an EMR model. */
    public static boolean isEmr(Long datasetId) {
        return QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("id", "=", datasetId),
                new QFilter("datasrctype", "=", DataSrcTypeEnum.EMR_MODEL.getType())});
    }
}
