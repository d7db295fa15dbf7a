package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client (how a text field is cut into terms).
 */
public enum TokenizeType {
    DEFAULT
}
