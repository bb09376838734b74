/*
 * Codes for the ways a document is edited, each with a localized name; getByType maps a stored
 * savewordtype back to its way.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The ways a document (template chapter, report) is edited; the type is stored in "savewordtype"
 * of the chapter last saved.
 */
public enum OpenWordEnum {
    WEB("1", "网页编辑"),
    WEBOFFICE("2", "在线文档"),
    WPS("3", "WPS客户端"),
    WPSPLUGIN("4", "WPS插件");

    private final String type;
    private final String name;

    OpenWordEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /** The type as a number. */
    public int getTypeToInt() {
        // Parses the digit code, so WPS gives 3 and WEBOFFICE gives 2.
        return Integer.parseInt(type);
    }

    public String getName() {
        // The resource key is built from the ordinal, so reordering the constants changes which
        // translation each one gets.
        return ResManager.loadKDString(name, "OpenWordEnum_" + ordinal(), "epm-far-business");
    }

    /** The way of a type; null when none has it. */
    public static OpenWordEnum getByType(String type) {
        // Matching is exact; a null type gives null.
        for (OpenWordEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
