/*
 * Ensures that a model has a top catalog for a catalog type, creating it only when none exists.
 */
package kd.epm.far.business.fidm.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;

/**
 * The template catalogs (fidm_tmplcatalog) of a model.
 */
public class TemplateCatalogHelper {

    /** Gives the model the root catalog of the type (no parent) when it has none yet. */
    public static void addCatalogRoot(Long dmModelId, DiscTemplateCatalogTypeEnum catalogType) {
        // A root is a catalog of this model and this type whose parent is 0. The check means
        // repeated calls create at most one root.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", dmModelId),
                new QFilter("catalogtype", "=", catalogType.getType()), new QFilter("parent", "=", 0L)};
        if (QueryServiceHelper.exists("fidm_tmplcatalog", filters)) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
        root.set("model", dmModelId);
        root.set("catalogtype", catalogType.getType());
        // The root gets the fixed number root, the type's name as its name, and sequence 0.
        root.set("number", "root");
        root.set("name", catalogType.getName());
        root.set("sequence", 0);
        root.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{root});
    }
}
