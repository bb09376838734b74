/*
 * Plain mutable carrier of what the copy dialog copies, serialized to JSON by
 * GeneralCopyHepler.openWindow and read back by copyData.
 */
package kd.epm.far.business.common.other.dto;

/**
 * What the copy dialog copies: the object of an entity (type, the entity number) and its id, in a
 * model, with the number and name it starts with.
 */
public class CopyFormParam {

    private Long dmModelId;
    /**
     * Entity number; copyData loads the source and checks number uniqueness against this entity.
     */
    private String type;
    /**
     * Id of the object to copy, looked up in the entity named by type.
     */
    private Long soucreId;
    /**
     * Prefill only; left null when the source could not be read.
     */
    private String initNumber;
    private String initName;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public String getInitNumber() {
        return initNumber;
    }

    public void setInitNumber(String initNumber) {
        this.initNumber = initNumber;
    }

    public String getInitName() {
        return initName;
    }

    public void setInitName(String initName) {
        this.initName = initName;
    }
}
