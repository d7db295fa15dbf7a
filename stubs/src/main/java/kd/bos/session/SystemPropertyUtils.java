package kd.bos.session;

/**
 * Stand-in for the Kingdee platform's per-tenant system properties: reads JVM system properties.
 */
public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
