/*
 * Mutable holder for one rerank hit: the chunk, a relevance score and two int positions,
 * originIndex and rank; Example prints rank, score and the chunk's content.
 */
package kd.bos.gptas.api.rerank;

import kd.bos.gptas.api.vector.Chunk;

public class RerankResult {

    private Chunk chunk;
    /**
     * Boxed, so it is null until set, while the int fields start at 0.
     */
    private Float relevanceScore;
    private int originIndex;
    private int rank;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public Float getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(Float relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public int getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(int originIndex) {
        this.originIndex = originIndex;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
