package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client (how vectors are compared).
 */
public enum VectorSimilarity {
    COSINE
}
