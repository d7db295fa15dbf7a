package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client (a field's data type).
 */
public enum DataType {
    STRING, INT64, DOUBLE
}
