/*
 * Reads and builds a model's component repository. addCatalogRoot makes sure a model has one root
 * catalog per catalog type, creating and saving it on first use. getModuleList flattens the
 * catalogs and their components into maps for a tree, listing catalogs first and then components
 * whose catalog was among those listed. getModule returns one component in the same map shape
 * through the shared toMap.
 */
package kd.epm.far.business.common.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The component repository of a model: components (fidm_modulerepository) sorted into catalogs
 * (fidm_modulecatalog). Each app builds its catalogs under a root catalog of its catalog type.
 */
public class ModuleServiceHelper {

    /** The catalog types a component may be put in: those of the disclosure and analysis apps. */
    public static final String[] CATALOG_TYPE_VALUE = {AppCatalogTypeEnum.FIDM_CATALOG.getType(),
            AppCatalogTypeEnum.FAR_CATALOG.getType()};

    /** The types of the disclosure app's own components (values and charts, not report sections). */
    public static final List<String> FIDMCOMBOITEM = Arrays.asList(ModuleEnum.VAR.getType(), ModuleEnum.TABLE.getType(),
            ModuleEnum.PIE.getType(), ModuleEnum.DOUGHNUT.getType(), ModuleEnum.AREA.getType(), ModuleEnum.STACKED_COLUMNAR.getType(),
            ModuleEnum.STACKED_BAR.getType(), ModuleEnum.CLUSTERED_BAR.getType(), ModuleEnum.CLUSTERED_COLUMNAR.getType(),
            ModuleEnum.LINE.getType(), ModuleEnum.LINE_STACKED_COLUMNAR.getType(), ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType());

    private static final String CATALOG = "fidm_modulecatalog";

    private static final String MODULE = "fidm_modulerepository";

    /**
     * catalog.id is read back as the component's parent in toMap.
     */
    private static final String MODULE_FIELDS = "id,number,name,type,properties,catalog.id";

    /**
     * Root catalogs are found by this number together with model and catalog type, so each model
     * has one root per type.
     */
    private static final String ROOT = "root";

    /**
     * The model's root catalog of the catalog type, created the first time; null without a model.
     */
    public static DynamicObject addCatalogRoot(Long modelId, String catalogType) {
        // An invalid model id yields null with no query or save.
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        // loadSingle fetches only id, so a root that already exists comes back with just its id
        // filled.
        DynamicObject root = BusinessDataServiceHelper.loadSingle(CATALOG, "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", ROOT),
                new QFilter("catalogtype", "=", catalogType)});
        // On first use the root is built with a localized display name and saved at once, so the
        // next call finds it instead of creating another.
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

    /**
     * The component repository of a model as the designers' tree shows it: the catalogs (type
     * "catalog") then the components (id, number, name, parent catalog, type, properties).
     */
    public static List<Map<String, Object>> getModuleList(Long modelId) {
        return getModuleList(modelId, null);
    }

    /** The component repository of a model, of the catalogs of a catalog type (all for null). */
    public static List<Map<String, Object>> getModuleList(Long modelId, String catalogType) {
        // Null catalogType means catalogs of every type in the model.
        QFilter catalogFilter = new QFilter("model", "=", modelId);
        if (catalogType != null) {
            catalogFilter.and("catalogtype", "=", catalogType);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<Long> catalogIds = new ArrayList<>();
        // Catalogs are sorted by number and all get parent "", so they appear as flat top-level
        // nodes whatever their nesting.
        for (DynamicObject catalog : QueryServiceHelper.query(CATALOG, "id,number,name", new QFilter[]{catalogFilter}, "number")) {
            Map<String, Object> node = new HashMap<>(8);
            node.put("id", catalog.getString("id"));
            node.put("number", catalog.getString("number"));
            node.put("name", catalog.getString("name"));
            node.put("parent", "");
            node.put("type", "catalog");
            list.add(node);
            // Collected so components are only taken from the catalogs just listed. With a catalog
            // type given, components in catalogs of other types are left out.
            catalogIds.add(catalog.getLong("id"));
        }
        // Components are sorted by number and appended after every catalog, so catalogs always
        // precede components in the list.
        for (DynamicObject module : QueryServiceHelper.query(MODULE, MODULE_FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("catalog", "in", catalogIds)}, "number")) {
            list.add(toMap(module));
        }
        return list;
    }

    /** A component of a model (id, number, name, parent catalog, type, properties); null when there is none. */
    public static Map<String, Object> getModule(Long modelId, Long moduleId) {
        // Also filtered by model, so an id from another model gives null.
        DynamicObject module = QueryServiceHelper.queryOne(MODULE, MODULE_FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("id", "=", moduleId)});
        return module == null ? null : toMap(module);
    }

    /**
     * Ids are turned into strings, and parent holds the owning catalog's id; e.g. a component in
     * catalog 100 gets parent "100".
     */
    private static Map<String, Object> toMap(DynamicObject module) {
        Map<String, Object> node = new HashMap<>(8);
        node.put("id", module.getString("id"));
        node.put("number", module.getString("number"));
        node.put("name", module.getString("name"));
        node.put("parent", module.getString("catalog.id"));
        node.put("type", module.getString("type"));
        node.put("properties", module.getString("properties"));
        return node;
    }
}
