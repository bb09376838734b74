/*
 * Pairs each stored report state code with a localized name; the flow states and the archive
 * states share the enum but are kept in different fields.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The flow states of a report (field "status" of fidm_report) and its archive state (field
 * "isarchived").
 */
public enum MyReportStatusEnum {
    UNCOMMIT("A", "未提交"),
    COMMITED("B", "已提交"),
    AUDITED("C", "已审核"),
    BACKED("D", "已打回"),
    UNARCHIVE("0", "未归档"),
    ARCHIVED("1", "已归档");

    private final String value;
    private final String name;

    MyReportStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the ordinal, so reordering the constants changes the
        // translation each one gets.
        return ResManager.loadKDString(name, "MyReportStatusEnum_" + ordinal(), "epm-far-business");
    }

    /** The flow state of a status value; null when none has it. */
    public static MyReportStatusEnum getStatusEnumByValue(String value) {
        // Only the four flow states are searched, so the archive codes "0" and "1" give null here.
        for (MyReportStatusEnum status : new MyReportStatusEnum[]{UNCOMMIT, COMMITED, AUDITED, BACKED}) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /** Its name, as a message shows it. */
    @Override
    public String toString() {
        return getName();
    }
}
