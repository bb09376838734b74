/*
 * Maps each commit state to the string code stored for a chapter: "0" for uncommitted and "1" for
 * committed.
 */
package kd.epm.far.business.common.enums;

/**
 * The commit state of a template chapter (field "commitstatus" of fidm_chapter): a committed
 * chapter can no longer be saved.
 */
public enum ChapterCommitStatusEnum {
    UNCOMMIT("0"),
    COMMIT("1");

    private final String type;

    ChapterCommitStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
