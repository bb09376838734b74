/*
 * Lists the preset dimensions with their full numbers, the short codes used in expressions and
 * localized names. getNumberByShortNumber turns a code back into a full number.
 */
package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset dimensions of a consolidation model: number, short number (as used in dataset
 * expressions, e.g. "E.{100;200}") and name.
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E", "组织"),
    ACCOUNT("Account", "A", "科目"),
    YEAR("Year", "FY", "财年"),
    PERIOD("Period", "P", "期间"),
    SCENARIO("Scenario", "S", "情景"),
    CURRENCY("Currency", "C", "币种"),
    PROCESS("Process", "BP", "过程"),
    AUDITTRIAL("AuditTrail", "AT", "审计线索");

    private final String number;
    private final String shortNumber;
    private final String name;

    DimTypesEnum(String number, String shortNumber, String name) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        // The key follows the declaration position, e.g. DimTypesEnum_2 for YEAR, so the order of
        // the constants must stay as it is.
        return ResManager.loadKDString(name, "DimTypesEnum_" + ordinal(), "epm-far-common");
    }

    /** The number of the dimension with a short number; null when none has it. */
    public static String getNumberByShortNumber(String shortNumber) {
        for (DimTypesEnum value : values()) {
            // Exact, case-sensitive match: "FY" gives "Year" and "BP" gives "Process", while "fy",
            // "Y" or null give null.
            if (value.shortNumber.equals(shortNumber)) {
                return value.number;
            }
        }
        return null;
    }
}
