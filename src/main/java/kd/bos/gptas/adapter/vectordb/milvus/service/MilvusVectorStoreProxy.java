package kd.bos.gptas.adapter.vectordb.milvus.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

/**
 * Milvus vector store proxy for managing knowledge base vector storage
 *
 * This proxy manages the lifecycle of Milvus vector store instances.
 * Each knowledge base (identified by formId) gets its own MilvusVectorStore instance.
 */
public class MilvusVectorStoreProxy extends KnowledgeVectorStoreService {

    /**
     * Each knowledge base gets its own MilvusVectorStore, created lazily on first use and cached
     * by entityId in the map below.
     */
    private static final Log log = LogFactory.getLog(MilvusVectorStoreProxy.class);

    /**
     * ConcurrentHashMap rejects null keys, so any lookup with a null entityId throws
     * NullPointerException before a store is created.
     */
    private Map<String, MilvusVectorStore> milvusVectorStoreByFormId = new ConcurrentHashMap<>();
    private final MilvusConfig config;

    public MilvusVectorStoreProxy(MilvusConfig config) {
        this.config = config;
    }

    /**
     * Initialize a MilvusVectorStore instance for a specific knowledge base
     * 
     * This method creates and configures a dedicated MilvusVectorStore instance for the given knowledge base.
     * The instance is identified by the form ID (entityId) to isolate vector storage per knowledge base.
     * 
     * @param entityId Knowledge base form ID for identifying the vector storage
     * @return Initialized MilvusVectorStore instance
     * @throws VectorException If initialization fails
     */
    public MilvusVectorStore initialize(String entityId) throws VectorException {

        // Objects.toString makes a null entityId show up as "NULL" in the log.
        log.info("Initializing new MilvusVectorStore for formId: {}", Objects.toString(entityId, "NULL"));

        try {
            // Builds and initializes a new instance but does not register it; only
            // getMilvusVectorStore puts instances into the map, so calling this directly gives an
            // uncached store.
            MilvusVectorStore milvusVectorStore = new MilvusVectorStore(config, entityId);

            milvusVectorStore.initialize();

            log.info("Successfully initialized MilvusVectorStore for formId: {}", entityId);
            return milvusVectorStore;

        } catch (Exception e) {
            log.error("Failed to initialize MilvusVectorStore for formId: " + entityId, e);
            // Rethrows the original exception after logging, so callers see its real type rather
            // than a wrapper.
            throw e;
        }
    }

    /**
     * Get or create MilvusVectorStore instance for a specific knowledge base
     * 
     * This method provides lazy initialization with thread-safe access to MilvusVectorStore instances.
     * If an instance for the given formId already exists, it returns the existing instance.
     * Otherwise, it creates and initializes a new one.
     * 
     * @param entityId Knowledge base form ID for identifying the vector storage
     * @return MilvusVectorStore instance for the specified knowledge base
     */
    private MilvusVectorStore getMilvusVectorStore(String entityId) {

        // Used only for the debug log; another thread may add the key before computeIfAbsent runs.
        boolean exists = milvusVectorStoreByFormId.containsKey(entityId);
        log.debug("Getting MilvusVectorStore for entityId: {}, exists: {}", entityId, exists);

        // computeIfAbsent runs initialize at most once per key. If it throws, nothing is stored
        // and the next call tries again.
        return milvusVectorStoreByFormId.computeIfAbsent(entityId, key -> initialize(entityId));
    }

    /**
     * Perform vector similarity search across multiple knowledge bases
     *
     * This method searches for similar vectors across all forms specified in the VectorQuery.
     * It creates MilvusVectorStore instances for each form and combines their search results.
     * The results are sorted by score in ascending order and limited to topK.
     * 
     * For each form ID in the query, get their own MilvusVectorStore instances
     * to ensure data isolation and independent search execution.
     * 
     * @param vectorQuery Vector query containing search parameters and form IDs
     * @return List of vector search results sorted by score
     * @throws VectorException If search operation fails for any form
     */
    public List<VectorResult> doSearch(VectorQuery vectorQuery) throws VectorException {

        // An empty id list gives an empty result. Any id without a cached store gets one created
        // here.
        List<String> entityIds = vectorQuery.getRepositoryIds();
        log.debug("Performing vector search across {} forms, topK: {}", entityIds.size(), vectorQuery.getTopK());

        // A failing store aborts the whole search; partial results from other ids are dropped.
        List<VectorResult> result = entityIds.stream().flatMap(entityId -> {
            MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entityId);
            return milvusVectorStore.doSearch(vectorQuery).stream();
        }).sorted(Comparator.comparingDouble(VectorResult::getScore)) // Sort ascending by score, global ranking
                .limit(vectorQuery.getTopK()) // Limit to topK
                .collect(Collectors.toList());

        log.info("Search completed, found {} results across {} forms", result.size(), entityIds.size());

        return result;
    }

    @Override
    public boolean store(VectorChunk vectorChunk) throws VectorException {

        return doStore(vectorChunk);
    }

    /**
     * Store a single vector chunk to Milvus vector database
     * 
     * This method extracts the form ID from the vector chunk and stores it in the
     * appropriate form-specific collection. Each form has its own MilvusVectorStore
     * instance to ensure data isolation.
     * 
     * @param vectorChunk Vector chunk containing embedding and metadata
     * @return Whether the chunk was stored
     * @throws VectorException If storage operation fails
     */
    public boolean doStore(VectorChunk vectorChunk) throws VectorException {

        // The chunk's own entityId picks the target store.
        String entityId = vectorChunk.getChunk().getEntityId();
        log.debug("Storing single vector chunk for entityId: {}, chunkId: {}", entityId, vectorChunk.getChunk().getId());

        MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entityId);

        boolean result = milvusVectorStore.store(vectorChunk);

        log.info("Vector chunk storage completed for entityId: {}, chunkId: {}, success: {}", entityId, vectorChunk.getChunk().getId(), result);

        return result;
    }

    @Override
    public Pair<List<VectorChunk>, List<VectorChunk>> batchStore(List<VectorChunk> vectorChunks)
            throws VectorException {

        return doBatchStore(vectorChunks);
    }

    /**
     * Perform batch vector chunk storage with form-based grouping
     * 
     * This method groups vector chunks by form ID and stores them in batches.
     * Each form gets its own MilvusVectorStore instance to ensure data
     * isolation.
     * The method returns both successful and failed chunks for proper error
     * handling.
     * 
     * @param vectorChunks List of vector chunks to store
     * @return Pair containing successfully stored chunks (key) and failed chunks
     *         (value)
     * @throws VectorException If critical storage operation fails
     */
    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks)
            throws VectorException {

        log.debug("Starting batch store operation for {} chunks", vectorChunks.size());

        List<VectorChunk> successVectorChunks = new ArrayList<>();
        List<VectorChunk> failedVectorChunks = new ArrayList<>();

        // Group vector chunks by form ID for batch processing
        Map<String, List<VectorChunk>> vectorChunksGroup = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in first-seen entityId order, and chunks keep their input
        // order within each group.
        for (VectorChunk vectorChunk : vectorChunks) {
            String formId = vectorChunk.getChunk().getEntityId();
            vectorChunksGroup.computeIfAbsent(formId, s -> new ArrayList<>()).add(vectorChunk);
        }

        log.debug("Grouped chunks into {} forms for batch storage", vectorChunksGroup.size());

        // Process each form's chunks independently to ensure data isolation
        for (Map.Entry<String, List<VectorChunk>> entry : vectorChunksGroup.entrySet()) {
            // Only VectorException is caught per group. Any other exception escapes, skips the
            // remaining groups and discards the lists gathered so far.
            try {
                log.debug("Processing batch for formId: {}, chunks: {}", entry.getKey(), entry.getValue().size());

                MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entry.getKey());

                Pair<List<VectorChunk>, List<VectorChunk>> pair = milvusVectorStore.batchStore(entry.getValue());

                // Accumulate successful and failed chunks from each form
                successVectorChunks.addAll(pair.getKey());
                failedVectorChunks.addAll(pair.getValue());

            } catch (VectorException e) {
                // If entire form batch fails, mark all its chunks as failed
                log.error("Batch storage failed for formId: " + entry.getKey(), e);
                // The whole group counts as failed, and the later groups are still processed.
                failedVectorChunks.addAll(entry.getValue());
            }
        }

        log.info("Batch store completed. Success: {}, Failed: {}",
                successVectorChunks.size(), failedVectorChunks.size());

        // The key holds the stored chunks and the value the failed ones; between them they cover
        // every input chunk unless an exception escaped.
        return new Pair<>(successVectorChunks, failedVectorChunks);
    }

    /**
     * Delete vector chunks from a specific form's vector storage
     * 
     * This method removes vector chunks by their IDs from the form-specific collection.
     * The operation is performed on the MilvusVectorStore instance for the given form ID.
     * 
     * @param entityId Form ID to identify the target vector storage
     * @param chunkIds List of chunk IDs to delete
     * @throws VectorException If deletion operation fails
     */
    public void delete(String entityId, List<Long> chunkIds) throws VectorException {
        log.debug("Deleting {} chunks from entityId: {}", chunkIds.size(), entityId);
        // Deleting from an entityId with no cached store first creates and initializes one.
        MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entityId);
        milvusVectorStore.delete(entityId, chunkIds);
    }

    public Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit) {
        MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entityId);
        return milvusVectorStore.query(entityId, knowledgeIds, start, limit);
    }

    /**
     * Delete all vector data for a knowledge base
     *
     * This method completely removes all vector data associated with the specified knowledge base.
     * It performs a cleanup operation that deletes all vector embeddings for the given entity ID.
     * 
     * @param entityId Knowledge entityId
     */
    public void deleteAll(String entityId) {
        // A store is created just to run the delete if none is cached yet.
        MilvusVectorStore milvusVectorStore = getMilvusVectorStore(entityId);
        milvusVectorStore.deleteAll(entityId);

        // Remove from management map after successful deletion
        milvusVectorStoreByFormId.remove(entityId);
    }

    public void close() {
        // Close all MilvusVectorStore instances
        for (MilvusVectorStore milvusVectorStore : milvusVectorStoreByFormId.values()) {
            milvusVectorStore.close();
        }
    }

    /**
     * Fixed capability flags: vector search only, no full-text.
     */
    public boolean supportVector() {
        return true;
    }

    public boolean supportFullText() {
        return false;
    }

}
