/*
 * Mutable knowledge chunk that is stored, searched and reranked: its text and title, the
 * knowledge, group and entity ids that place it, and an optional vector. No field is checked or
 * defaulted beyond Java's own zero and null.
 */
package kd.bos.gptas.api.vector;

import java.util.List;

/**
 * 知识切片
 */
public class Chunk {

    /**
     * Primitive, so 0 until set; the boxed ids below stay null instead.
     */
    private long id;
    private Long knowledgeId;
    private Long groupId;
    private String entityId;
    private String chunkType;
    private String title;
    private String content;
    /**
     * Separate from VectorChunk's vector; Example sets only that one and leaves this null.
     */
    private List<Float> vector;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getChunkType() {
        return chunkType;
    }

    public void setChunkType(String chunkType) {
        this.chunkType = chunkType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
