/*
 * Keeps one shared Milvus client for each distinct host, port, username and password, creating it
 * lazily under a class-wide lock. On a lookup at most once every 30 seconds per key, it runs a
 * health check and, if the server reports a non-success status, closes that client and stores a
 * fresh one in its place. The two maps share the same key list and are written only inside the
 * lock. closeServiceClient drops and closes a cached client, so the next getServiceClient for
 * those settings builds a new one.
 */
package kd.bos.gptas.adapter.vectordb.milvus.client;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class MilvusClientHolder {

    private static final Log log = LogFactory.getLog(MilvusClientHolder.class);

    // one client, and the time of its last health check, for each host, port and credentials
    private static final Map<List<Object>, MilvusServiceClient> serviceClients = new ConcurrentHashMap<>();

    private static final Map<List<Object>, AtomicLong> lastCheckHealthTimes = new ConcurrentHashMap<>();

    private static final long HEALTH_CHECK_THRESHOLD = TimeUnit.SECONDS.toMillis(30);

    /**
     * Fast path: reads the map without locking and returns the cached client, paying for a health
     * check only when the last one is older than the threshold. A miss creates the client, records
     * now as its last check time, and returns it without checking.
     */
    public static MilvusServiceClient getServiceClient(MilvusConfig config) {
        long currentTime = System.currentTimeMillis();
        List<Object> key = clientKey(config);
        MilvusServiceClient currentClient = serviceClients.get(key);
        if (currentClient == null) {
            synchronized (MilvusClientHolder.class) {
                // Re-reads the map inside the lock because another thread may have created the
                // client between the unlocked read and acquiring the lock; without this, two
                // clients would be built and one leaked.
                if ((currentClient = serviceClients.get(key)) == null) {
                    currentClient = createServiceClient(config);
                    // The time entry is stored before the client entry, so any thread that finds
                    // the client in the unlocked read also finds its time and never gets null at
                    // the lookup below.
                    lastCheckHealthTimes.put(key, new AtomicLong(currentTime));
                    serviceClients.put(key, currentClient);
                    return currentClient;
                }
            }
        }
        AtomicLong lastCheckHealthTime = lastCheckHealthTimes.get(key);
        // With a last check at 0 ms, a call at 30000 ms does not check, while a call at 30001 ms
        // does, because the comparison is strictly greater than.
        if (currentTime - lastCheckHealthTime.get() > HEALTH_CHECK_THRESHOLD) {
            synchronized (MilvusClientHolder.class) {
                if (currentTime - lastCheckHealthTime.get() > HEALTH_CHECK_THRESHOLD) {
                    // The time is stamped before the check runs, so threads waiting on the lock
                    // see it as fresh and skip a second check. A failed check also counts as a
                    // check.
                    lastCheckHealthTime.set(currentTime);
                    if (!checkHealth(currentClient)) {
                        log.warn("Milvus client health check failed, attempting to reconnect...");
                        try {
                            // A failure while closing the old client is only logged; the
                            // replacement is still created and stored.
                            currentClient.close();
                        } catch (Exception e) {
                            log.error("Error closing old Milvus client", e);
                        }
                        currentClient = createServiceClient(config);
                        serviceClients.put(key, currentClient);
                        log.info("Milvus client reconnected successfully");
                    }
                }
            }
        }

        return currentClient;
    }

    private static MilvusServiceClient createServiceClient(MilvusConfig config) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withHost(config.getHost())
                .withPort(config.getPort())
                .withAuthorization(config.getUsername(), config.getPassword())
                .withConnectTimeout(config.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS)
                .build();

        MilvusServiceClient client = new MilvusServiceClient(connectParam);
        client.withTimeout(config.getOperationTimeoutMillis(), TimeUnit.MILLISECONDS);
        return client;
    }

    /**
     * Takes the client of these settings out of the holder and closes it; the next call creates a new one.
     */
    public static void closeServiceClient(MilvusConfig config) {
        synchronized (MilvusClientHolder.class) {
            // Only the client entry is removed; the old time entry stays until a later creation
            // overwrites it.
            MilvusServiceClient client = serviceClients.remove(clientKey(config));
            if (client != null) {
                client.close();
            }
        }
    }

    private static List<Object> clientKey(MilvusConfig config) {
        // Lists compare element by element, so configs with equal values share one client.
        // Timeouts are not in the key, so a later config that differs only in timeouts gets the
        // client built with the first one's timeouts.
        return Arrays.asList(config.getHost(), config.getPort(), config.getUsername(), config.getPassword());
    }

    private static boolean checkHealth(MilvusServiceClient client) {
        if (client == null) {
            return false;
        }
        R<CheckHealthResponse> responseR = client.checkHealth();

        // Only a response whose status is not success counts as unhealthy; a null response is
        // treated as healthy.
        if (responseR != null && responseR.getStatus() != R.Status.Success.getCode()) {
            log.error("Milvus client status error: {}", responseR);
            return false;
        }
        return true;
    }
}
