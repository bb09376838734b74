/*
 * Pairs each catalog type code with the app id that owns it; DiscTemplateCatalogTypeEnum compares
 * getAppId, ignoring case, to choose which template catalogs an app lists.
 */
package kd.epm.far.business.common.enums;

/**
 * The catalog types of the apps: the catalogs (of components, templates) an app builds are of its
 * type.
 */
public enum AppCatalogTypeEnum {
    FIDM_CATALOG("1", "fidm"),
    FAR_CATALOG("2", "far");

    private final String type;
    private final String appId;

    AppCatalogTypeEnum(String type, String appId) {
        this.type = type;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }
}
