/*
 * Mutable search request for VectorStoreService.doSearch: a query vector and text, a result count,
 * a score limit, and optional filter lists of repository, chunk type, knowledge, chunk and group
 * ids. The class checks nothing, so how each field is applied depends on the store.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

/**
 * 向量检索条件
 */
public class VectorQuery {

    /**
     * Example passes the same string it used as every chunk's entityId.
     */
    private List<String> repositoryIds;
    /**
     * Primitive, so 0 when never set.
     */
    private int topK;
    private List<Float> queryVector;
    private String queryText;
    /**
     * These four filters default to null rather than an empty list.
     */
    private List<String> chunkTypes;
    private List<Long> knowledgeIds;
    private List<Long> chunkIds;
    private List<Long> groupIds;
    /**
     * Boxed, so null when never set, unlike topK.
     */
    private Float limitScore;

    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    public void setRepositoryIds(List<String> repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public List<String> getChunkTypes() {
        return chunkTypes;
    }

    public void setChunkTypes(List<String> chunkTypes) {
        this.chunkTypes = chunkTypes;
    }

    public List<Long> getKnowledgeIds() {
        return knowledgeIds;
    }

    public void setKnowledgeIds(List<Long> knowledgeIds) {
        this.knowledgeIds = knowledgeIds;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public Float getLimitScore() {
        return limitScore;
    }

    public void setLimitScore(Float limitScore) {
        this.limitScore = limitScore;
    }
}
