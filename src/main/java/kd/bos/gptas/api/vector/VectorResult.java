/*
 * One hit from VectorStoreService.doSearch: the matched chunk with its score and rank, plus two
 * free strings naming the similarity type and where the score came from.
 */
package kd.bos.gptas.api.vector;

public class VectorResult {

    private Chunk chunk;
    private float score;
    private int rank;
    /**
     * A String rather than SimilarityType, so nothing limits it to L2 or COSINE.
     */
    private String similarityType;
    private String scoreFrom;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }

    public String getScoreFrom() {
        return scoreFrom;
    }

    public void setScoreFrom(String scoreFrom) {
        this.scoreFrom = scoreFrom;
    }
}
