/*
 * Loads the records behind a dataset by id, and its disclosure variables by filter. Some reads go
 * through the platform cache and some read the store directly. The overloads that take a long and
 * a fromCache flag delegate to the boxed-id overloads.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the data that datasets rest on.
 */
public class DatasetDataReader {

    /**
     * The disclosure model (fidm_model) of an id; null when there is none.
     */
    public static DynamicObject getModel(Long modelId) {
        // A null or 0 id returns null without a query.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        // Read through the platform cache, so it may return a copy cached earlier rather than the
        // latest save.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
    }

    /**
     * The dataset (fidm_dataset) of an id; null when there is none.
     */
    public static DynamicObject getDataSet(Long datasetId) {
        // Always reads the store, never the cache.
        return BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
    }

    /** The dataset of an id, cached or not (the store is read each time). */
    public static DynamicObject getDataSet(long datasetId, boolean fromCache) {
        return getDataSet(datasetId);
    }

    /** The source record of a dataset, cached or not (the store is read each time). */
    public static DynamicObject getSingleDS(long datasetId, boolean fromCache) {
        return getSingleDS(datasetId);
    }

    /** The disclosure variables (fidm_disc_variable: model, number, name, scope, valuetype, ...) that match the filters. */
    public static Collection<DynamicObject> getVariables(QFilter[] filters) {
        // Only the values of the cached id-to-record map are returned, with no order guaranteed.
        return BusinessDataServiceHelper.loadFromCache("fidm_disc_variable", filters).values();
    }

    /**
     * The source record (fidm_dataset_single) of a dataset; null when it has none.
     */
    public static DynamicObject getSingleDS(Long datasetId) {
        // Found by the record's dataset field, not by its own id.
        return BusinessDataServiceHelper.loadSingle("fidm_dataset_single", new QFilter[]{new QFilter("dataset", "=", datasetId)});
    }
}
