/*
 * Two similarity measures; VectorResult keeps its similarity type as a plain String instead.
 */
package kd.bos.gptas.api.vector;

public enum SimilarityType {
    L2,
    COSINE
}
