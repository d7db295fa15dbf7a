package kd.bos.instance;

/**
 * Stand-in for the Kingdee platform's instance information: the cluster name from the "clusterName" property.
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
