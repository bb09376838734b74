package kd.epm.far.business.common.module;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The component repository of a model: components (fidm_modulerepository) sorted into catalogs
 * (fidm_modulecatalog). Each app builds its catalogs under a root catalog of its catalog type.
 */
public class ModuleServiceHelper {

    /** The catalog types a component may be put in: those of the disclosure and analysis apps. */
    public static final String[] CATALOG_TYPE_VALUE = {AppCatalogTypeEnum.FIDM_CATALOG.getType(),
            AppCatalogTypeEnum.FAR_CATALOG.getType()};

    private static final String CATALOG = "fidm_modulecatalog";

    private static final String ROOT = "root";

    /**
     * The model's root catalog of the catalog type, created the first time; null without a model.
     */
    public static DynamicObject addCatalogRoot(Long modelId, String catalogType) {
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        DynamicObject root = BusinessDataServiceHelper.loadSingle(CATALOG, "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", ROOT),
                new QFilter("catalogtype", "=", catalogType)});
        if (root == null) {
            root = BusinessDataServiceHelper.newDynamicObject(CATALOG);
            root.set("model", modelId);
            root.set("number", ROOT);
            root.set("name", ResManager.loadKDString("组件库", "ModuleServiceHelper_0", "epm-far-business"));
            root.set("catalogtype", catalogType);
            SaveServiceHelper.save(new DynamicObject[]{root});
        }
        return root;
    }
}
