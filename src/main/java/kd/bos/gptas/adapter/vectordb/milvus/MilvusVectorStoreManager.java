/*
 * Caches one MilvusVectorStoreProxy per account, vector dimension and embedding name in a static
 * concurrent map shared by all callers. The first request for a key builds the proxy from system
 * properties for the current tenant, plus the given dimension and embedding name. Later requests
 * with the same key reuse that proxy.
 */
package kd.bos.gptas.adapter.vectordb.milvus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.adapter.vectordb.milvus.service.MilvusVectorStoreProxy;

class MilvusVectorStoreManager {
    private static final Map<String, MilvusVectorStoreProxy> storeMap = new ConcurrentHashMap<>();

    public static MilvusVectorStoreProxy getStore(int dimension, String embeddingName) {
        RequestContext requestContext = RequestContext.get();
        // 每个账套、维度和向量模型组合单独持有一个Milvus代理
        String key = requestContext.getAccountId() + "_"+ dimension + "_" + embeddingName;
        // computeIfAbsent builds at most one proxy per key, even under concurrent calls, and
        // entries are kept for the life of the class.
        return storeMap.computeIfAbsent(key, (k) -> {
            MilvusConfig.Builder configBuilder = MilvusConfig.fromSystemProperties(requestContext.getTenantId());
            configBuilder.dimension(dimension)
                    .embeddingName(embeddingName);
            return new MilvusVectorStoreProxy(configBuilder.build());
        });
    }


}
