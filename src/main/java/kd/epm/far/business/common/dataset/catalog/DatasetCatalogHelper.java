/*
 * Finds the root dataset category of a model in far_datasetcategory and, when none exists, builds
 * and saves one, so that category trees of the model have a root to hang under.
 */
package kd.epm.far.business.common.dataset.catalog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The dataset categories of a model (far_datasetcategory): a tree under the model's root category,
 * number "root".
 */
public class DatasetCatalogHelper {

    /**
     * The model's root category (its id), created when the model has none yet.
     */
    public static DynamicObject getAndCreateChapterCatalogRoot(Long modelId) {
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "root")};
        // queryOne selects only the id column, so a root that already exists comes back with no
        // number or name, while a newly created root carries all of its fields.
        DynamicObject root = QueryServiceHelper.queryOne("far_datasetcategory", "id", filters);
        if (root != null) {
            return root;
        }
        DynamicObject category = BusinessDataServiceHelper.newDynamicObject("far_datasetcategory");
        category.set("number", "root");
        category.set("name", ResManager.loadKDString("数据集分类", "DatasetCatalogHelper_0", "epm-far-business"));
        category.set("model", modelId);
        // At the root, longnumber is the same as number.
        category.set("longnumber", "root");
        category.set("sequence", 0);
        // The new root is saved before it is returned, so a later call for the same model finds it
        // and does not create a second root.
        SaveServiceHelper.save(new DynamicObject[]{category});
        return category;
    }
}
