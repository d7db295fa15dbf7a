/*
 * Routes knowledge vector-store calls for each entity id to a VDBService, creating and caching one
 * per entity on first use. Creation checks whether a dedicated collection named from account,
 * entity and embedding model exists. If it does, a plain VDBService is used; otherwise a
 * VDBCommonCollectionService is used. Search fans out over the query's repository ids and merges
 * their results. Batch store groups chunks by entity and collects per-chunk success and failure
 * lists. The plugin list set on the proxy is pushed into each service whenever it is fetched, so
 * it should be set before searches rely on plugin configuration.
 */
package kd.bos.gptas.adapter.vectordb.vdb.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.vdb.client.VDBClientWrapper;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

public class VDBServiceProxy extends KnowledgeVectorStoreService {
    private static final Log log = LogFactory.getLog(VDBServiceProxy.class);

    /**
     * Cache of services keyed by entity id; filled only through getVDBService.
     */
    private final Map<String, VDBService> vdbServiceByFormId = new ConcurrentHashMap<>();
    private final VDBClientWrapper vdbClient;

    public VDBServiceProxy(VDBClientWrapper vdbClient) {
        this.vdbClient = vdbClient;
    }

    /**
     * Starts empty; the setter replaces it with the caller's list object as given.
     */
    private List<VectorStorePlugin> vectorStorePluginList = new ArrayList<>(16);

    public void setVectorStorePlugin(List<VectorStorePlugin> vectorStorePluginList) {
        this.vectorStorePluginList = vectorStorePluginList;
    }

    /**
     * Each plugin's split config overwrites the flag, so the last plugin in the list decides; an
     * empty list yields false.
     */
    protected boolean enableVector(String entityId) {
        boolean enable = false;
        for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
            SplitConfig splitConfig = vectorStorePlugin.getSplitConfig(entityId);
            enable = splitConfig.isEnableVector();
        }
        return enable;
    }

    /**
     * Same rule as enableVector, using the full-text flag: the last plugin decides, and an empty
     * list yields false.
     */
    protected boolean enableFullText(String entityId) {
        boolean enable = false;
        for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
            SplitConfig splitConfig = vectorStorePlugin.getSplitConfig(entityId);
            enable = splitConfig.isEnableFullText();
        }
        return enable;
    }

    /**
     * 初始化指定表单的VDBService
     */
    public VDBService initialize(String entityId) throws VectorException {
        // Runs once per entity id, through computeIfAbsent in getVDBService.
        log.info("Initializing new VDBService for formId: {}", Objects.toString(entityId, "NULL"));

        try {
            VDBService vdbService;
            // An existing dedicated collection selects a plain VDBService; otherwise the entity is
            // served by VDBCommonCollectionService.
            if (vdbClient.existsCollection(generateCollectionName(entityId))) {
                vdbService = new VDBService(this.vdbClient, entityId);
            } else {
                vdbService = new VDBCommonCollectionService(this.vdbClient, entityId);
            }
            vdbService.initialize();

            log.info("Successfully initialized VDBService for formId: {} . VDBService:{}", entityId, vdbService.getClass().getName());
            return vdbService;

        } catch (Exception e) {
            log.error("Failed to initialize VDBService for formId: " + entityId, e);
            throw e;
        }
    }

    /**
     * Yields "KM_<accountId>_<entityId>_<embeddingName>", with the account taken from the current
     * request context.
     */
    private String generateCollectionName(String entityId) {
        String accountId = RequestContext.get().getAccountId();
        return String.format("KM_%s_%s_%s",
                accountId, entityId, vdbClient.getEmbeddingName());
    }

    private VDBService getVDBService(String entityId) {
        // If initialize throws, ConcurrentHashMap stores no mapping, so the next call for that
        // entity tries again.
        VDBService vdbService = vdbServiceByFormId.computeIfAbsent(entityId, this::initialize);
        // Done on every lookup, not only on creation, so cached services see the plugin list
        // currently set on the proxy.
        vdbService.setVectorStorePlugin(vectorStorePluginList);
        return vdbService;
    }

    /**
     * 执行向量搜索
     */
    public List<VectorResult> doSearch(VectorQuery vectorQuery) throws VectorException {

        List<String> entityIds = vectorQuery.getRepositoryIds();
        log.debug("Performing vector search across {} forms, topK: {}", entityIds.size(), vectorQuery.getTopK());

        // The limit is topK times the number of modes enabled for the first repository id: topK 5
        // with vector and full text both on gives 10, and with neither on gives 0, an empty
        // result. The repository list must be non-empty, or get(0) throws.
        int topK = vectorQuery.getTopK() * ((enableVector(entityIds.get(0)) ? 1 : 0) + (enableFullText(entityIds.get(0)) ? 1 : 0));

        // Each entity's results are merged, ordered by ascending score, then truncated to the
        // computed limit.
        List<VectorResult> result = entityIds.stream()
                .flatMap((entityId) -> {
                    VDBService vdbService = getVDBService(entityId);
                    List<VectorResult> list = vdbService.doSearch(vectorQuery);
                    return list.stream();
                })
                .sorted(Comparator.comparingDouble(VectorResult::getScore))
                .limit(topK)
                .collect(Collectors.toList());

        log.info("Search completed, found {} results across {} forms", result.size(), entityIds.size());
        return result;
    }

    /**
     * 存储单个向量块
     */
    public boolean doStore(VectorChunk vectorChunk) throws VectorException {
        // The chunk's entity id picks the service that stores it.
        String entityId = vectorChunk.getChunk().getEntityId();
        log.debug("Storing single vector chunk for entityId: {}, chunkId: {}",
                entityId, vectorChunk.getChunk().getId());
        VDBService vdbService = getVDBService(entityId);

        boolean result = vdbService.store(vectorChunk);

        log.info("Vector chunk storage completed for entityId: {}, chunkId: {}, success: {}",
                entityId, vectorChunk.getChunk().getId(), result);
        return result;
    }

    /**
     * 批量存储向量块
     */
    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) throws VectorException {
        log.debug("Starting batch store operation for {} chunks", vectorChunks.size());

        List<VectorChunk> successVectorChunks = new ArrayList<>();
        List<VectorChunk> failedVectorChunks = new ArrayList<>();

        // LinkedHashMap keeps entities in first-seen order, so groups are stored in input order.
        Map<String, List<VectorChunk>> vectorChunksGroup = new LinkedHashMap<>();
        for (VectorChunk vectorChunk : vectorChunks) {
            String formId = vectorChunk.getChunk().getEntityId();
            vectorChunksGroup.computeIfAbsent(formId, s -> new ArrayList<>()).add(vectorChunk);
        }

        log.debug("Grouped chunks into {} forms for batch storage", vectorChunksGroup.size());

        for (Map.Entry<String, List<VectorChunk>> entry : vectorChunksGroup.entrySet()) {
            try {
                log.debug("Processing batch for formId: {}, chunks: {}", entry.getKey(), entry.getValue().size());
                VDBService vdbService = getVDBService(entry.getKey());
                // The service splits its group into succeeded and failed chunks, and both are
                // appended to the overall lists.
                Pair<List<VectorChunk>, List<VectorChunk>> pair = vdbService.batchStore(entry.getValue());
                successVectorChunks.addAll(pair.getKey());
                failedVectorChunks.addAll(pair.getValue());
            } catch (VectorException e) {
                // A VectorException marks only this entity's group as failed and the loop moves on
                // to the next group; other exception types propagate and stop the batch.
                log.error("Batch storage failed for formId: " + entry.getKey(), e);
                failedVectorChunks.addAll(entry.getValue()); // 批次级错误会导致整个批次失败
            }
        }

        log.info("Batch store completed. Success: {}, Failed: {}",
                successVectorChunks.size(), failedVectorChunks.size());
        return new Pair<>(successVectorChunks, failedVectorChunks);
    }

    /**
     * 删除向量块
     */
    public void delete(String entityId, List<Long> chunkIds) throws VectorException {
        // Creates and caches the entity's service if needed, even for a pure delete.
        log.debug("Deleting {} chunks from entityId: {}", chunkIds.size(), entityId);
        VDBService vdbService = this.getVDBService(entityId);
        vdbService.delete(entityId, chunkIds);

    }

    /**
     * Delegates paging by start and limit to the entity's service, which also initialises it on
     * first use.
     */
    public Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit) {
        VDBService vdbService = getVDBService(entityId);
        return vdbService.query(entityId, knowledgeIds, start, limit);
    }

    /**
     * 清理资源
     */
    public void close() {
        // Closes every cached service but leaves them in the map.
        for (VDBService vdbService : vdbServiceByFormId.values()) {
            vdbService.close();
        }
    }

    public void deleteAll(String entityId) {
        VDBService vdbService = getVDBService(entityId);
        vdbService.deleteAll(entityId);
    }

    /**
     * Capability flags come from the shared client, not from any per-entity service.
     */
    @Override
    public boolean supportFullText() {
        return vdbClient.supportFullText();
    }

    @Override
    public boolean supportVector() {
        return vdbClient.supportVector();
    }
}
