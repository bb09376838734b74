/*
 * Immutable value object: its three fields are set once in the constructor and only read through
 * getters, with no null checks, so a chunk can be passed around without being changed.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector;

/**
 * One chunk of a model's text for the vector repository: the model, the title the chunk is found
 * by and its content.
 */
public class ChunkModel {
    private final Long modelId;
    private final String title;
    private final String content;

    public ChunkModel(Long modelId, String title, String content) {
        this.modelId = modelId;
        this.title = title;
        this.content = content;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
