package kd.ai.vdb;

/**
 * Replacement for Kingdee's VDB client: one in-memory database per JVM.
 */
public class VDBManager {

    private static final VDBClient DEFAULT_CLIENT = new VDBClient();

    public static VDBClient getDefaultClient() {
        return DEFAULT_CLIENT;
    }
}
