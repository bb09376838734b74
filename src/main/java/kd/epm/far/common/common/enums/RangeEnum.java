/*
 * Relates each member range to its stored integer, its expression keyword and its localized name,
 * with lookups from any of them back to the constant.
 */
package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The member ranges of a dimension member: value (stored), number (written after the member in
 * an expression, e.g. "E.{100.IChild;200}") and name.
 */
public enum RangeEnum {
    /** The member itself. */
    VALUE_10(10, "Self", "本身"),
    /** Its children. */
    VALUE_20(20, "Child", "子级"),
    /** The member and all members below it. */
    VALUE_30(30, "IDescendant", "本身及所有下级"),
    /** The member and its children. */
    VALUE_40(40, "IChild", "本身及子级"),
    /** All members below it. */
    VALUE_50(50, "Descendant", "所有下级"),
    /** The leaf members below it. */
    VALUE_60(60, "Base", "所有明细");

    /**
     * The stored values step by ten, from 10 to 60.
     */
    private final int value;
    private final String number;
    private final String name;

    RangeEnum(int value, String number, String name) {
        this.value = value;
        this.number = number;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Unlike the other enums, the resource key uses the value rather than the position:
        // RangeEnum_40 for VALUE_40. The constants can therefore be reordered without disturbing
        // the translations.
        return ResManager.loadKDString(name, "RangeEnum_" + value, "epm-far-common");
    }

    /** The range of a stored value; null when none has it. */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum range : values()) {
            // For example, 40 gives VALUE_40 (IChild), while 35 or 0 give null.
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }

    /** The range of a number; null when none has it. */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum range : values()) {
            // Case-sensitive: "IChild" matches, while "ichild" or null do not.
            if (range.number.equals(number)) {
                return range;
            }
        }
        return null;
    }

    /** The range of a number or a name; null when none has it. */
    public static RangeEnum getRangeByNumberOrName(String numberOrName) {
        for (RangeEnum range : values()) {
            // The name compared is the localized one, so a name matches only in the user's current
            // language. A number such as "Base" matches in any language.
            if (range.number.equals(numberOrName) || range.getName().equals(numberOrName)) {
                return range;
            }
        }
        return null;
    }
}
