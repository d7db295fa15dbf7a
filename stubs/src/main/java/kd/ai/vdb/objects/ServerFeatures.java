package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client (what a VDB server can do).
 */
public enum ServerFeatures {
    VECTOR_SEARCH, KEYWORD_SEARCH
}
