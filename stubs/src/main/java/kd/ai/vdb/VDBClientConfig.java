package kd.ai.vdb;

/**
 * Replacement for Kingdee's VDB client: connection settings (the in-memory database needs none).
 */
public class VDBClientConfig {
}
