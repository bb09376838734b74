/*
 * Names the entities whose fields a dataset can join to its columns. getAllSource indexes them by
 * entity number, and getNameByEntityNum uses that index to show a localized name.
 */
package kd.epm.far.common.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The entities whose fields a dataset can join to its columns (joinsource of the join entries
 * of fidm_dataset_single), by entity number.
 */
public enum DefinedImpSourceEnum {
    /** Organisation members. */
    ENTITY("bcm_entitymembertree", "组织"),
    /** Account members. */
    ACCOUNT("bcm_accountmembertree", "科目");

    private final String entityNum;
    private final String name;

    DefinedImpSourceEnum(String entityNum, String name) {
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getName() {
        // The key follows the declaration position: DefinedImpSourceEnum_0 for ENTITY and
        // DefinedImpSourceEnum_1 for ACCOUNT.
        return ResManager.loadKDString(name, "DefinedImpSourceEnum_" + ordinal(), "epm-far-common");
    }

    /** Every source by its entity number, in declaration order. */
    public static Map<String, DefinedImpSourceEnum> getAllSource() {
        // A fresh map is built on each call, so a caller may change it without affecting other
        // callers.
        Map<String, DefinedImpSourceEnum> sources = new LinkedHashMap<>();
        for (DefinedImpSourceEnum value : values()) {
            sources.put(value.entityNum, value);
        }
        return sources;
    }

    /** The name of the source of an entity number; the number itself when none has it. */
    public static String getNameByEntityNum(String entityNum) {
        DefinedImpSourceEnum source = getAllSource().get(entityNum);
        // An unknown number falls back to itself, e.g. "bcm_fymembertree" is returned as it is. A
        // null number gives null.
        return source == null ? entityNum : source.getName();
    }
}
