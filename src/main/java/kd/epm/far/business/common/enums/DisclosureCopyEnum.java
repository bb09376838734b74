/*
 * Maps each copyable kind to its entity number, which getType returns; Template is the only kind.
 */
package kd.epm.far.business.common.enums;

/**
 * What the copy dialog (fidm_data_copy) copies: the type is the entity of the copied object.
 */
public enum DisclosureCopyEnum {
    Template("fidm_template");

    private final String type;

    DisclosureCopyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
