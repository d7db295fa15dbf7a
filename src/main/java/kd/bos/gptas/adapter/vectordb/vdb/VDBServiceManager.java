/*
 * Each call builds a new VDBServiceProxy over a new VDBClientWrapper. It reuses one cached
 * VDBClient per key, and the key combines the current request's account id, the dimension and the
 * embedding name.
 */
package kd.bos.gptas.adapter.vectordb.vdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.vdb.client.VDBClientWrapper;
import kd.bos.gptas.adapter.vectordb.vdb.service.VDBServiceProxy;

class VDBServiceManager {

    private static final Map<String, VDBClient> storeMap = new ConcurrentHashMap<>();

    public static VDBServiceProxy getStore(int dimension, String embeddingName) {
        RequestContext requestContext = RequestContext.get();
        // For example, account 100, dimension 1024 and embedding "e" give the key "100_1024_e".
        String key = requestContext.getAccountId() + "_" + dimension + "_" + embeddingName;
        return new VDBServiceProxy(new VDBClientWrapper(getVDBClient(key), dimension, embeddingName));
    }

    private static VDBClient getVDBClient(String key) {
        return storeMap.computeIfAbsent(key, k -> VDBManager.getDefaultClient());
    }

}
