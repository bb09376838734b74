/*
 * Serializable parameter bean describing a vector repository: its name, owning org, description,
 * index method, type, chunk strategy and attached file infos. Fields start with the defaults shown
 * (useOrg 0, type "qa", chunkStrategy "customize"), the rest stay null until set, and the plain
 * getter and setter pairs do no validation.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.dto;

import java.io.Serializable;
import java.util.List;

public class VectorParam implements Serializable {
    private static final long serialVersionUID = 766656219191780643L;
    private String name;
    /**
     * Defaults to 0 rather than null, so a caller that never sets an org still sends a numeric
     * value.
     */
    private Long useOrg = 0L;
    private String desc;
    private String indexMethod;
    private String type = "qa";
    private String chunkStrategy = "customize";
    /**
     * Untyped list, so any element shape the receiver accepts can be stored; it stays null until
     * setFileInfos is called.
     */
    private List<Object> fileInfos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(Long userOrg) {
        this.useOrg = userOrg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(String chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public List<Object> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<Object> fileInfos) {
        this.fileInfos = fileInfos;
    }
}
