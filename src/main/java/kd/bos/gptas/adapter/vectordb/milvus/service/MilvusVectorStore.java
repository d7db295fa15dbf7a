/*
 * Stores, searches and deletes vector chunks in a Milvus collection whose name is built from the
 * current request's account id, the form id and the configured embedding name. Milvus calls go
 * through the collection manager, and the converter turns chunks into insert columns and search
 * hits into ranked results. initialize should run first, because it creates or opens the
 * collection and sets newVersionCollection, which decides whether a groupId column is written and
 * whether group ids are used as a search filter. Failures from Milvus are wrapped in
 * VectorException with a read, write or delete error code.
 */
package kd.bos.gptas.adapter.vectordb.milvus.service;

import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.milvus.client.MilvusCollectionManager;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

/**
 * Milvus implementation of the knowledge vector store service.
 */
public class MilvusVectorStore extends KnowledgeVectorStoreService {

    private static final Log logger = LogFactory.getLog(MilvusVectorStore.class);
    /**
     * Maximum chunks per insert call; for example 2500 chunks are sent as batches of 1000, 1000
     * and 500.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Marks whether collection setup has already succeeded, so repeated initialize calls do no
     * further work.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final MilvusCollectionManager collectionManager;
    private final MilvusConverter converter;
    private final MilvusConfig config;

    /**
     * Creates the store with its own collection manager and converter.
     *
     * @param config the Milvus configuration
     * @param formId form id used in the collection name and results
     */
    public MilvusVectorStore(MilvusConfig config, String formId) {
        this.config = config;
        this.collectionManager = new MilvusCollectionManager(config);
        // Assigns the field declared near the end of the class; generateCollectionName reads it
        // and the converter stamps it on each result as the entity id.
        this.formId = formId;
        this.converter = new MilvusConverter(formId);
    }

    @Override
    public synchronized void initialize() throws VectorException {
        // The method is synchronized, so a second caller waits and then sees true and returns
        // without setting up the collection again.
        if (initialized.compareAndSet(false, true)) {
            try {
                String collectionName = generateCollectionName();
                logger.info("Initializing Milvus collection: {}", collectionName);
                collectionManager.initialize(collectionName);
                // Until this runs, newVersionCollection stays false, so inserts carry no groupId
                // and searches ignore group ids.
                newVersionCollection = collectionManager.isNewVersionCollection(collectionName);
                logger.info("Successfully initialized Milvus collection: {}", collectionName);
            } catch (VectorException e) {
                // Clears the flag so that a later initialize call tries the setup again instead of
                // treating the store as ready.
                initialized.set(false); // Reset on failure
                throw e;
            }
        }
    }

    @Override
    public List<VectorResult> doSearch(VectorQuery query) throws VectorException {
        // Runs outside the try block, so an invalid query throws IllegalArgumentException directly
        // rather than a VectorException.
        validateQuery(query);
        long startTime = System.currentTimeMillis();
        // The name is rebuilt on every call from the request context, so one store instance
        // reaches a different collection for each account.
        String collectionName = generateCollectionName();
        logger.debug("Performing vector search in collection: {}, topK: {}",
                collectionName, Objects.toString(query.getTopK(), "NULL"));

        try {
            // Group ids are passed only for collections that have a groupId field; otherwise null
            // is passed.
            SearchResults results = collectionManager.search(collectionName, query.getQueryVector(),
                    query.getChunkTypes(), query.getKnowledgeIds(), query.getChunkIds(), newVersionCollection ? query.getGroupIds() : null,
                    query.getTopK());
            List<VectorResult> vectorResults = converter.toVectorResults(results);
            // Results arrive sorted by ascending distance with ranks 1..n, so the filter cuts off
            // only a tail and the kept ranks stay contiguous. Example: scores 0.2, 0.5, 0.9 with
            // limit 0.6 keep the first two, ranked 1 and 2.
            List<VectorResult> filterVectorResults = filterResults(vectorResults, query.getLimitScore());
            logger.info("Search completed. Results: {}, filtered: {}, cost:{} ms ",
                    vectorResults.size(), filterVectorResults != null ? filterVectorResults.size() : 0, System.currentTimeMillis() - startTime);
            return filterVectorResults;

        } catch (Exception e) {
            logger.error("Search operation failed", e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_READ_ERROR,
                    "Search operation failed: " + e.getMessage(),
                    e);
        }
    }

    @Override
    public boolean doStore(VectorChunk vectorChunk) throws VectorException {
        // Dimension checking happens before the try block, so a mismatch escapes as
        // IllegalArgumentException and is not logged as a store failure.
        validateVector(vectorChunk);

        try {
            logger.debug("Storing single vector chunk with id: {}", vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL");
            // Calls the private list overload, so a single chunk follows the same insert path as a
            // batch.
            doStore(Collections.singletonList(vectorChunk));
            logger.info("Successfully stored vector chunk: {}", vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL");
            return true;

        } catch (Exception e) {
            logger.error("Failed to store vector chunk: " + (vectorChunk.getChunk() != null ? vectorChunk.getChunk().getId() : "NULL"), e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_WRITE_ERROR,
                    "Store operation failed: " + e.getMessage(),
                    e);
        }
    }

    @Override
    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) throws VectorException {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            // Null or empty input returns two empty lists (succeeded, failed) and makes no Milvus
            // call.
            return new Pair<>(new ArrayList<>(1), new ArrayList<>(1));
        }

        logger.info("Starting batch store operation for {} chunks", vectorChunks.size());

        // Validate all vectors first
        for (VectorChunk vectorChunk : vectorChunks) {
            // Every chunk is checked before any insert, so one wrong dimension throws before
            // anything is written.
            validateVector(vectorChunk);
        }

        List<VectorChunk> failedChunks = new ArrayList<>();
        List<VectorChunk> succeededChunks = new ArrayList<>();
        
        // Process in batches
        List<List<VectorChunk>> batches = partition(vectorChunks, BATCH_SIZE);
        logger.info("Split into {} batches of size {}", batches.size(), BATCH_SIZE);

        // A failed batch does not stop later ones. Each batch goes entirely into either the
        // succeeded list or the failed list, since one insert call covers the whole batch.
        for (List<VectorChunk> batch : batches) {
            try {
                doStore(batch);
                succeededChunks.addAll(batch);
                logger.info("Successfully stored batch of {} chunks", batch.size());
            } catch (Exception e) {
                logger.error("Batch store failed for " + batch.size() + " chunks", e);
                failedChunks.addAll(batch);
            }
        }

        if (!failedChunks.isEmpty()) {
            logger.warn("Failed to store {} chunks out of {}", failedChunks.size(), vectorChunks.size());
        }
        return new Pair<>(succeededChunks, failedChunks);
    }

    @Override
    public void delete(String entityId, List<Long> chunkIds) throws VectorException {
        // Returning early avoids a Milvus call and an empty "id in []" expression.
        if (chunkIds == null || chunkIds.isEmpty()) {
            return;
        }

        try {
            String collectionName = generateCollectionName();
            logger.debug("Deleting {} chunks from collection: {}", chunkIds.size(), collectionName);

            // Check if collection exists before attempting delete
            if (!collectionManager.existsCollection(collectionName)) {
                logger.info("Collection {} does not exist, skipping delete operation", collectionName);
                return;
            }

            String expr = buildDeleteExpression(chunkIds);
            DeleteParam deleteParam = DeleteParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withExpr(expr)
                    .build();
            collectionManager.delete(deleteParam);
            logger.info("Successfully deleted {} chunks from collection: {}", chunkIds.size(), collectionName);

        } catch (Exception e) {
            logger.error("Failed to delete chunks: " + chunkIds, e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_DELETE_ERROR,
                    "Delete operation failed: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Closes the client and releases resources.
     */
    @Override
    public void close() {
        // Exceptions are logged and swallowed, so close never throws.
        try {
            logger.info("Closing MilvusVectorStore client");
            collectionManager.close();
            logger.info("Successfully closed MilvusVectorStore client");
        } catch (Exception e) {
            logger.error("Error closing Milvus client", e);
        }
    }

    // Private helper methods

    /**
     * Validates vector chunk before storage operations.
     */
    private void validateVector(VectorChunk vectorChunk) {
        // The expected size comes from the config, which is 1536 unless the builder sets another
        // dimension.
        if (vectorChunk.getVector().size() != config.getDimension()) {
            throw new IllegalArgumentException(
                    "Invalid vector dimension: expected " + config.getDimension() +
                    ", got " + vectorChunk.getVector().size());
        }
    }

    /**
     * Validates search query before execution.
     */
    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        if (query.getQueryVector() == null && query.getQueryText() == null) {
            throw new IllegalArgumentException("Either query vector or query text must be provided");
        }

        // topK must be within 1..1000
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
    }

    /**
     * Performs single store operation.
     */
    private void doStore(List<VectorChunk> vectorChunks) throws VectorException {
        String collectionName = generateCollectionName();
        logger.info("Storing {} vectors in collection: {}", vectorChunks.size(), collectionName);
        // The flag makes the converter add the groupId column only for collections that have that
        // field.
        List<InsertParam.Field> fields = converter.toMilvusFields(vectorChunks, newVersionCollection);
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(generateCollectionName())
                .withFields(fields)
                .build();
        collectionManager.insert(insertParam);
    }

    private List<VectorResult> filterResults(List<VectorResult> results, float limitScore) {
        // A score equal to the limit is kept; scores are distances, so lower is closer.
        return results.stream().filter(r -> r.getScore() <= limitScore).collect(Collectors.toList());
    }

    /**
     * Builds delete expression for chunk IDs.
     */
    private String buildDeleteExpression(List<Long> chunkIds) {
        // Example: chunk ids [3, 7] give "id in [3,7]".
        return "id in [" + chunkIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * Partitions a list into smaller sublists of specified size.
     */
    private List<List<VectorChunk>> partition(List<VectorChunk> chunks, int batchSize) {
        // Each batch is a subList view of the caller's list, so that list must not be structurally
        // changed while the batches are being inserted.
        List<List<VectorChunk>> batches = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i += batchSize) {
            batches.add(chunks.subList(i, Math.min(chunks.size(), i + batchSize)));
        }
        return batches;
    }

    @FunctionalInterface
    private interface SupplierWithException<T> {
        /**
         * Gets a result.
         *
         * @return The result
         * @throws Exception the exception
         */
        T get() throws Exception;
    }

    /**
     * Pages through the collection using start as the offset and limit as the row count. It
     * returns the id, vector and knowledgeId columns, and these lists are aligned by index.
     */
    public Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit) {
        QueryParam.Builder builder = QueryParam.newBuilder()
                .withCollectionName(generateCollectionName())
                .withOutFields(Arrays.asList("id", "vector", "knowledgeId"))
                .withOffset(start)
                .withLimit(limit);
        // Filter by knowledge ids if given, otherwise take all entries
        if (knowledgeIds != null && !knowledgeIds.isEmpty()) {
            // Example: knowledge ids [5, 9] give " knowledgeId in [5,9]".
            String knowledgeIdsExpr =
                    " knowledgeId in [" + knowledgeIds.stream().map(String::valueOf).collect(Collectors.joining(","))
                            + "]";
            builder.withExpr(knowledgeIdsExpr);
        } else {
            // With no ids given, this expression matches only rows whose knowledgeId is positive.
            builder.withExpr("knowledgeId > 0");
        }
        QueryParam queryParam = builder.build();
        QueryResults queryResults = collectionManager.query(queryParam);

        QueryResultsWrapper queryResultsWrapper = new QueryResultsWrapper(queryResults);
        // Keys are the Milvus field names, so callers read each column under the same name that
        // the collection uses.
        Map<String, List<?>> map = new HashMap<>(16);
        map.put("id", queryResultsWrapper.getFieldWrapper("id").getFieldData());
        map.put("vector", queryResultsWrapper.getFieldWrapper("vector").getFieldData());
        map.put("knowledgeId", queryResultsWrapper.getFieldWrapper("knowledgeId").getFieldData());
        return map;
    }

    private String formId;
    /**
     * Holds the result of isNewVersionCollection from the last successful initialize, and is false
     * before that.
     */
    private boolean newVersionCollection;

    private String generateCollectionName() {
        String accountId = RequestContext.get().getAccountId();
        // Example: account "100", form "kb" and embedding "text" give "KM_100_kb_text". A null
        // embedding name is formatted as the text "null".
        return String.format("KM_%s_%s_%s", accountId, formId, config.getEmbeddingName());
    }

    @Override
    public void deleteAll(String entityId) {
        String collectionName = generateCollectionName();
        DropCollectionParam dropCollectionParam =
                DropCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .build();
        // Drops the whole collection for the current account and form, which removes every chunk
        // in it, not just those of one entity.
        collectionManager.dropCollection(dropCollectionParam);
    }
}
