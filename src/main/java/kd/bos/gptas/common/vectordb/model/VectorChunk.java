/*
 * Pairs a chunk with the vector to store for it; this vector is separate from Chunk's own, which
 * Example leaves null.
 */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

import kd.bos.gptas.api.vector.Chunk;

/**
 * 切片及其向量
 */
public class VectorChunk {

    private Chunk chunk;
    private List<Float> vector;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
