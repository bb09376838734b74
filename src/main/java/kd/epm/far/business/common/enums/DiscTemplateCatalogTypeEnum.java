/*
 * Lists the template catalog kinds with their stored code and root caption, and picks the kind an
 * app lists. getCatalogByAppId compares the app id with the analysis app's id from
 * AppCatalogTypeEnum. getCatalogTypeQfByAppId wraps that choice in a catalogtype filter for
 * queries.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * The kinds of template catalogs (field "catalogtype" of fidm_tmplcatalog): each app lists the
 * templates under the catalogs of its kind; the name is the caption of the catalog tree's root.
 */
public enum DiscTemplateCatalogTypeEnum {
    /** Report templates of the disclosure app. */
    TMPL_CATALOG("1", "报告模板"),
    /** Analysis designs of the analysis app. */
    FAR_CATALOG("2", "分析设计"),
    /** AI dashboards. */
    FAR_AI_CATALOG("3", "智能分析"),
    /** Analyses of a business model. */
    FAR_EMR_CATALOG("4", "业务模型分析");

    private final String type;
    private final String name;

    DiscTemplateCatalogTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The resource key is built from the ordinal, so FAR_AI_CATALOG loads
        // "DiscTemplateCatalogTypeEnum_2"; the order of the constants fixes each caption's key.
        return ResManager.loadKDString(name, "DiscTemplateCatalogTypeEnum_" + ordinal(), "epm-far-business");
    }

    /** The name in the user's language, as a catalog root is named. */
    public String getLanguageName() {
        return getName();
    }

    /** The kind of a type; null when none has it. */
    public static DiscTemplateCatalogTypeEnum getCatalogByType(String type) {
        for (DiscTemplateCatalogTypeEnum value : values()) {
            // Requires an exact match; a null or unknown type returns null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /** The kind an app lists: analysis designs in the analysis app, report templates elsewhere. */
    public static DiscTemplateCatalogTypeEnum getCatalogByAppId(String appId) {
        // Only two kinds are ever chosen: "far" in any case gives FAR_CATALOG, and any other id,
        // null included, gives TMPL_CATALOG; the AI and business-model kinds are never returned
        // here.
        return AppCatalogTypeEnum.FAR_CATALOG.getAppId().equalsIgnoreCase(appId) ? FAR_CATALOG : TMPL_CATALOG;
    }

    /** The filter on the catalogs of the kind an app lists. */
    public static QFilter getCatalogTypeQfByAppId(String appId) {
        return new QFilter("catalogtype", "=", getCatalogByAppId(appId).getType());
    }
}
