/*
 * Connects the knowledge vector store to a vector database client. The collection schema is built
 * once in the constructor, and the collection itself is created on first search, store or delete;
 * chunks are mapped to rows and query fields to filters. A search can run a vector similarity
 * search and a full-text match on the title field, as the plugins' split config allows, then
 * merges, de-duplicates and score-filters the results. Stores validate every chunk first, then
 * insert in batches of 1000, returning stored and failed chunks separately. The row layout from
 * createRowData must follow the field order of buildCollectionMeta, and subclasses override both
 * together.
 */
package kd.bos.gptas.adapter.vectordb.vdb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.vdb.client.VDBClientWrapper;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.KnowledgeVectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

class VDBService extends KnowledgeVectorStoreService {

    private static final Log logger = LogFactory.getLog(VDBService.class);
    /**
     * Largest number of chunks sent in one insert, e.g. 2500 chunks go as 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;
    protected static final String VECTOR_FIELD_NAME  = "vector";
    /**
     * Fields returned by searches besides the id; query adds the vector field to these.
     */
    protected static final String[] OUT_FIELDS = {"repoId", "knowledgeId", "groupId"};
    /**
     * Name of an extra column that subclasses use to tag rows; the base schema does not contain
     * it.
     */
    protected static final String COLLECTION_NAME  = "collectionName";

    /**
     * Set only after createCollection succeeds, so a failed attempt is tried again on the next
     * call.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    protected final VDBClientWrapper vdbClient;
    protected final VDBServiceConverter converter;
    private final String formId;

    /**
     * Empty until setVectorStorePlugin is called, so until then vector and full-text search both
     * count as disabled.
     */
    private List<VectorStorePlugin> vectorStorePluginList = new ArrayList<>(16);
    /**
     * Built once and reused as the schema of every CollectionData passed to insert.
     */
    private CollectionMeta collectionMeta;

    /**
     * Per-form name from generateCollectionName; subclasses may store rows elsewhere and use this
     * value only as a tag.
     */
    protected String collectionName;

    public VDBService(VDBClientWrapper vdbClient, String formId) {
        this.vdbClient = vdbClient;
        this.formId = formId;
        this.converter = new VDBServiceConverter(formId);
        // Must be set before buildCollectionMeta receives it; both run in the constructor, so an
        // override of buildCollectionMeta can rely only on the fields assigned above.
        this.collectionName = generateCollectionName();
        collectionMeta = buildCollectionMeta(collectionName);
    }

    public void setVectorStorePlugin(List<VectorStorePlugin> vectorStorePluginList) {
        this.vectorStorePluginList = vectorStorePluginList;
    }

    protected String getCollectionName() {
        return collectionName;
    }
    /**
     * Passed to the converter with each result set; empty here because base rows keep the bare
     * chunk id.
     */
    protected String getIDPrefix() {
        return "";
    }

    protected boolean enableVector(String entityId) {
        // Each plugin's answer overwrites the previous one, so the result comes from the last
        // plugin in the list; with none it stays false.
        boolean enable = false;
        for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
            SplitConfig splitConfig = vectorStorePlugin.getSplitConfig(entityId);
            enable = splitConfig.isEnableVector();
        }
        return enable;
    }

    protected boolean enableFullText(String entityId) {
        // Same last-plugin-wins rule as enableVector, applied to full-text search.
        boolean enable = false;
        for (VectorStorePlugin vectorStorePlugin : vectorStorePluginList) {
            SplitConfig splitConfig = vectorStorePlugin.getSplitConfig(entityId);
            enable = splitConfig.isEnableFullText();
        }
        return enable;
    }

    @Override
    public synchronized void initialize() throws VectorException {
        // Checked again under the method lock, since callers test the flag without holding it
        // before calling in.
        if (!initialized.get()) {
            try {
                logger.info("Initializing vector database collection: {}", collectionName);
                vdbClient.createCollection(collectionMeta);
                initialized.set(true);
                logger.info("Successfully initialized vector database collection: {}", collectionName);
            } catch (VectorException e) {
                initialized.set(false);
                throw e;
            }
        }
    }

    protected CollectionMeta buildCollectionMeta(String collectionName) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        collection.addField(new IdFieldMeta());
        // The vector column is declared as doubles with the client's dimension and cosine
        // similarity, which is why float vectors are widened to double before insert and search.
        collection.addField(new VectorFieldMeta(VECTOR_FIELD_NAME, DataType.DOUBLE, vdbClient.getDimension(), VectorSimilarity.COSINE));
        collection.addField(new FieldMeta("repoId", DataType.STRING));
        collection.addField(new FieldMeta("knowledgeId", DataType.INT64));
        collection.addField(new FieldMeta("groupId", DataType.INT64));
        // Text column holding the chunk content; doSearchFullText matches the query text against
        // it.
        collection.addField(FieldMeta.text("title", TokenizeType.DEFAULT));
        return collection;
    }


    public List<VectorResult> doSearch(VectorQuery query) throws VectorException {
        // Runs outside the try, so a bad query surfaces as IllegalArgumentException rather than a
        // wrapped VectorException.
        validateQuery(query);
        long startTime = System.currentTimeMillis();

        logger.debug("Performing vector search: collection={}, topK={}",
                collectionName, Objects.toString(query.getTopK(), "NULL"));

        try {
            if (!initialized.get()) {
                initialize();
            }
            // A missing vector becomes an empty array, which skips the vector branch below.
            List<Float> queryVector = query.getQueryVector() != null ? query.getQueryVector() : Collections.emptyList();
            double[] destVector=new double[queryVector.size()];
            for (int i=0;i<queryVector.size();i++){
                destVector[i]=queryVector.get(i);
            }
            Filter filter = buildSearchFilter(query);
            List<VectorResult> vectorResults=new ArrayList<VectorResult>(16);
            //混合查询其中向量查询
            boolean enableVector = this.enableVector(formId);
            // The flags are looked up with the form id this service was built for, not with an
            // entity id from the query.
            logger.info("vector search set: {} ",enableVector);
            if(enableVector && !queryVector.isEmpty()){
                // Vector hits are added before full-text hits, so on a duplicate chunk id
                // filterResults keeps the vector hit.
                vectorResults.addAll(doSearch(query, destVector, filter));
            }
            //混合查询其中全文检索
            boolean enableFullText=this.enableFullText(formId);
            logger.info("fulltext search set: {} ",enableFullText);
            if(enableFullText){
                vectorResults.addAll(doSearchFullText(query, filter));
            }

            //去重并过滤分数超过阈值的数据
            List<VectorResult> filteredResults = filterResults(vectorResults, query.getLimitScore());
            logger.info("Search completed: total results={}, filtered results={},cost={} ms.",
                    vectorResults != null ? vectorResults.size() : 0,
                    filteredResults != null ? filteredResults.size() : 0,
                    System.currentTimeMillis()-startTime);
            return filteredResults;

        } catch (Exception e) {
            logger.error("Vector search operation failed", e);
            // Any failure inside the try, including one from initialize, is rewrapped with the
            // messages of its whole cause chain.
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_READ_ERROR,
                    "Vector search failed: " + getErrorMessage(e),
                    e);
        }
    }


    /**
     * 全文检索
     */
    protected List<VectorResult> doSearchFullText(VectorQuery query, Filter filter) throws VectorException {
        // Returns at most topK rows, ANDing the common filters with a match of the query text
        // against the title field, and marks each hit as coming from full text.
        QueryParameters params = new QueryParameters(getCollectionName(), query.getTopK(), OUT_FIELDS);
        Filter fullTextFilter = Filter.textMatch("title", query.getQueryText(), TokenizeType.DEFAULT, true, 1.0f);
        Filter searchFilter = Filter.and1(filter, fullTextFilter);
        params.setFilter(searchFilter);
        CollectionData collectionData = vdbClient.query(params);
        List<VectorResult> vectorResults = converter.toVectorResults(collectionData,getIDPrefix());
        vectorResults.forEach(o->o.setScoreFrom("fulltext"));
        return vectorResults;
    }

    private String getErrorMessage(Throwable e) {
        StringBuilder sb = new StringBuilder(16);
        while(e!=null) {
            // Walks the cause chain, e.g. an error caused by another gives "outer; inner; ", and a
            // null message appears as "null".
            sb.append(e.getMessage()).append("; ");
            e = e.getCause();
        }
        return sb.toString();
    }

    protected List<VectorResult> doSearch(VectorQuery query, double[] destVector, Filter filter) {
        // The filter may be null when the query sets no conditions.
        CollectionData collectionData = vdbClient.search(getCollectionName(), VECTOR_FIELD_NAME, destVector, query.getTopK(), OUT_FIELDS, filter);
        return converter.toVectorResults(collectionData,getIDPrefix());
    }

    private Filter buildSearchFilter(VectorQuery query) {
        List<Filter> conditions = getFilterList(query);

        // Null for no conditions; a single condition is returned as is, and two or more are ANDed.
        if (conditions.isEmpty()) {
            return null;
        }

        if (conditions.size() == 1) {
            return conditions.get(0);
        }

        return Filter.and(conditions.toArray(new Filter[0]));
    }

    protected List<Filter> getFilterList(VectorQuery query) {
        List<Filter> conditions = new ArrayList<>();
        // Size is checked on the raw list, so [5, 5] still takes the IN branch, with one unique
        // value.
        if (query.getKnowledgeIds() != null && !query.getKnowledgeIds().isEmpty()) {
            if (query.getKnowledgeIds().size() == 1) {
                conditions.add(Filter.equal("knowledgeId", query.getKnowledgeIds().get(0)));
            } else {
                Set<Long> uniqueKnowledgeIds = new HashSet<>(query.getKnowledgeIds());
                Object[] knowledgeIdArray = uniqueKnowledgeIds.toArray();
                conditions.add(Filter.in("knowledgeId", knowledgeIdArray));
            }
        }

        if (query.getGroupIds() != null && !query.getGroupIds().isEmpty()) {
            if (query.getGroupIds().size() == 1) {
                conditions.add(Filter.equal("groupId", query.getGroupIds().get(0)));
            } else {
                Set<Long> uniqueGroupIds = new HashSet<>(query.getGroupIds());
                Object[] groupIdArray = uniqueGroupIds.toArray();
                conditions.add(Filter.in("groupId", groupIdArray));
            }
        }

        // Chunk types are matched against the repoId column, which createRowData fills from the
        // chunk type; types are de-duplicated before the size check, and several are ORed.
        if (query.getChunkTypes() != null && !query.getChunkTypes().isEmpty()) {
            Set<String> uniqueChunkTypes = new HashSet<>(query.getChunkTypes());

            if (uniqueChunkTypes.size() == 1) {
                String chunkType = uniqueChunkTypes.iterator().next();
                conditions.add(Filter.equal("repoId", chunkType));
            } else {
                Filter[] typeFilters = new Filter[uniqueChunkTypes.size()];
                int index = 0;
                for (String chunkType : uniqueChunkTypes) {
                    typeFilters[index++] = Filter.equal("repoId", chunkType);
                }
                conditions.add(Filter.or(typeFilters));
            }
        }

        if (query.getChunkIds() != null && !query.getChunkIds().isEmpty()) {
            if (query.getChunkIds().size() == 1) {
                conditions.add(Filter.equal("id", query.getChunkIds().get(0)));
            } else {
                Set<Long> uniqueChunkIds = new HashSet<>(query.getChunkIds());
                Object[] chunkIdArray = uniqueChunkIds.toArray();
                conditions.add(Filter.in("id", chunkIdArray));
            }
        }
        // At most four conditions, one per non-empty list, in the order knowledge, group, chunk
        // type, chunk id.
        return conditions;
    }

    public boolean doStore(VectorChunk vectorChunk) throws VectorException {
        // A null chunk payload fails before validation, since the log lines below read its id.
        if (vectorChunk == null || vectorChunk.getChunk() == null) {
            logger.warn("Failed to store vector chunk: chunk is null");
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }
        validateVector(vectorChunk);

        try {
            logger.debug("Storing single vector chunk: id={}", vectorChunk.getChunk().getId());
            // Reuses the batch path with a one-element list; its VectorException is wrapped again
            // here.
            doStore(Collections.singletonList(vectorChunk));
            logger.info("Successfully stored vector chunk: id={}", vectorChunk.getChunk().getId());
            return true;

        } catch (Exception e) {
            logger.error("Failed to store vector chunk: id=" + vectorChunk.getChunk().getId(), e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_WRITE_ERROR,
                    "Store operation failed: " + e.getMessage(),
                    e
            );
        }
    }

    public Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks) throws VectorException {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            return new Pair<>(new ArrayList<>(1),new ArrayList<>(1));
        }
        logger.info("Starting batch store operation: chunk count={}", vectorChunks.size());

        // Every chunk is validated before any insert, so one invalid chunk throws and nothing is
        // stored.
        for (VectorChunk vectorChunk : vectorChunks) {
            validateVector(vectorChunk);
        }
        List<VectorChunk> failedChunks=new ArrayList<>();
        List<VectorChunk> successChunks=new ArrayList<>();

        List<List<VectorChunk>> batches = partition(vectorChunks);
        logger.info("Split into {} batches, batch size={}", batches.size(), BATCH_SIZE);

        // Each batch succeeds or fails as a whole; a failed batch goes to the second list while
        // later batches still run.
        for(List<VectorChunk> batch : batches) {
            try {
                doStore(batch);
                successChunks.addAll(batch);
                logger.info("Successfully stored batch: chunk count={}", batch.size());
            } catch(Exception e) {
                logger.error("Batch store failed: chunk count=" + batch.size(), e);
                failedChunks.addAll(batch);
            }
        }
        if(!failedChunks.isEmpty()) {
            logger.warn("Failed chunks: {}/{}", failedChunks.size(), vectorChunks.size());
        }
        // First list holds stored chunks and second the failed ones, each in input order.
        return new Pair<>(successChunks,failedChunks);
    }

    public void delete(String entityId,List<Long> chunkIds) throws VectorException {
        if (chunkIds == null || chunkIds.isEmpty()) {
            logger.debug("No chunk IDs provided for deletion, skipping operation");
            return;
        }

        // A failed initialize is rethrown as is, without the delete-error wrapping below.
        if (!initialized.get()) {
            try {
                initialize();
            } catch (VectorException e) {
                logger.error("Failed to initialize before delete operation", e);
                throw e;
            }
        }

        try {
            logger.debug("Deleting vector chunks: count={}, collection={}",
                    chunkIds.size(), collectionName);
            doDelete(chunkIds);
            logger.info("Successfully deleted vector chunks: count={}, collection={}",
                    chunkIds.size(), collectionName);
        } catch (Exception e) {
            logger.error("Failed to delete chunks: chunkIds=" + chunkIds, e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_DELETE_ERROR,
                    "Delete operation failed: " + e.getMessage(),
                    e
            );
        }
    }

    protected void doDelete(List<Long> chunkIds) {
        Object[] idArray = new Object[chunkIds.size()];
        for (int i = 0; i < chunkIds.size(); i++) {
            idArray[i] = chunkIds.get(i);
        }
        // Deletes by bare chunk id, matching the ids createRowData writes for chunks with a
        // non-zero id.
        vdbClient.delete(collectionName, idArray);
    }

    public void close() {
        // Failures are logged and swallowed, so close never throws.
        try {
            logger.info("Closing vector database client");
            vdbClient.close();
            logger.info("Successfully closed vector database client");
        } catch (Exception e) {
            logger.error("Failed to close vector database client", e);
        }
    }

    protected void validateVector(VectorChunk vectorChunk) {
        if (vectorChunk == null) {
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }
        if (vectorChunk.getVector() == null) {
            throw new IllegalArgumentException("Vector cannot be null");
        }
        if (vectorChunk.getChunk() == null) {
            throw new IllegalArgumentException("Chunk data cannot be null");
        }
        // The dimension is checked only when vector search is enabled for the chunk's entity, e.g.
        // with dimension 768 a vector of 512 is rejected only then; a null vector is rejected
        // either way.
        if (this.enableVector(vectorChunk.getChunk().getEntityId()) &&
                vectorChunk.getVector().size() != vdbClient.getDimension()) {
            throw new IllegalArgumentException(
                    "Invalid vector dimension: expected=" + vdbClient.getDimension() +
                            ", actual=" + vectorChunk.getVector().size()
            );
        }
    }

    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        if (query.getQueryVector() == null && query.getQueryText() == null) {
            throw new IllegalArgumentException("Either query vector or query text must be provided");
        }
        // topK must be between 1 and 1000 inclusive.
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
    }


    private void doStore(List<VectorChunk> vectorChunks) throws VectorException {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            logger.warn("No vector chunks to store");
            return;
        }
        // Lazy creation means callers need not call initialize first.
        if (!initialized.get()) {
            initialize();
        }
        logger.info("Storing vectors: count={}, collection={}", vectorChunks.size(), collectionName);
        try {
            CollectionData collectionData = new CollectionData(collectionMeta, vectorChunks.size());
            for (VectorChunk chunk : vectorChunks) {
                // Null entries are skipped, but the count logged below still includes them.
                if (chunk != null && chunk.getChunk() != null) {
                    Object[] row = createRowData(chunk);
                    collectionData.append(row);
                } else {
                    logger.warn("Skipping null vector chunk");
                }
            }
            // Whether vectors are written is decided once for the whole batch, from the first
            // chunk's entity id.
            vdbClient.insert(collectionData,this.enableVector(vectorChunks.get(0).getChunk().getEntityId()));
            logger.info("Successfully stored vectors: count={}, collection={}",
                    vectorChunks.size(), collectionName);
        } catch (Exception e) {
            logger.error("Failed to store vectors", e);
            throw new VectorException(
                    GptasErrorCode.VECTOR_STORE_WRITE_ERROR,
                    "Store operation failed: " + e.getMessage(),
                    e
            );
        }
    }

    protected Object[] createRowData(VectorChunk chunk) {
        List<Float> floatVector = chunk.getVector();
        double[] doubleVector = new double[floatVector.size()];
        for (int i = 0; i < floatVector.size(); i++) {
            doubleVector[i] = floatVector.get(i);
        }

        // An id of 0 is taken as unset and replaced by a random 32-character hex UUID with the
        // dashes removed.
        String id = chunk.getChunk().getId() != 0 ?
                String.valueOf(chunk.getChunk().getId()) :
                UUID.randomUUID().toString().replace("-", "");

        // A null chunk type, knowledge id or group id is stored as an empty string or 0, so such
        // rows match filters on those values.
        String chunkType = chunk.getChunk().getChunkType() != null ?
                chunk.getChunk().getChunkType() : "";

        long knowledgeId = chunk.getChunk().getKnowledgeId() != null ?
                chunk.getChunk().getKnowledgeId() : 0L;

        long groupId = chunk.getChunk().getGroupId() != null ?
                chunk.getChunk().getGroupId() : 0;

        // Values in schema field order: id, vector, repoId, knowledgeId, groupId, title;
        // subclasses append further columns after these.
        return new Object[] {
                id,
                doubleVector,
                chunkType,
                knowledgeId,
                groupId,
                chunk.getChunk().getContent()
        };
    }


    private List<VectorResult> filterResults(List<VectorResult> vectorResults, Float limitScore) {
        if (vectorResults == null || vectorResults.isEmpty()) {
            return vectorResults;
        }

        List<VectorResult> filteredResults = new ArrayList<>();
        Set<Long> idSet = new HashSet<>(16);
        for (VectorResult result : vectorResults) {
            // The id is recorded before the score check, so a duplicate is dropped even if its
            // first copy was removed by score.
            if (idSet.contains(result.getChunk().getId())) {
                continue;
            }
            idSet.add(result.getChunk().getId());
            // Keeps scores at most limitScore, e.g. with limit 0.5 a score of 0.3 stays and 0.7 is
            // dropped; no limit keeps all.
            if (limitScore == null || result.getScore() <= limitScore) {
                filteredResults.add(result);
            }
        }
        return filteredResults;
    }

    private List<List<VectorChunk>> partition(List<VectorChunk> chunks) {
        if (chunks == null) {
            return Collections.emptyList();
        }
        List<List<VectorChunk>> batches = new ArrayList<>(chunks.size());
        for (int i=0; i<chunks.size(); i += BATCH_SIZE) {
            // subList returns views of the input list, so the input must not change while the
            // batches are stored.
            batches.add(chunks.subList(i, Math.min(chunks.size(), i + BATCH_SIZE)));
        }
        return batches;
    }

    public  Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit) throws VectorException {
            // Adds the vector field to the usual output fields.
            String[] outFields = Arrays.copyOf(OUT_FIELDS, OUT_FIELDS.length + 1);
            outFields[OUT_FIELDS.length] = VECTOR_FIELD_NAME;
            // start and limit are narrowed to int for the query parameters.
            QueryParameters queryParameters = new QueryParameters(getCollectionName(), (int)start, (int)limit, outFields);
            VectorQuery vectorQuery = new VectorQuery();
            vectorQuery.setKnowledgeIds(knowledgeIds);
            // Only the knowledge ids feed the filter; a null or empty list gives no filter, so the
            // query pages through the whole collection.
            Filter filter = buildSearchFilter(vectorQuery);
            queryParameters.setFilter(filter);
        CollectionData datas = vdbClient.query(queryParameters);

        // The three lists are index-aligned, so entry i of each belongs to the same row.
        Map<String, List<?>> map = new HashMap<>(16);

        List<Long> ids = new ArrayList<>(16);
        List<List<Float>> vectors = new ArrayList<>(16);
        List<Long> retKnowledgeIds = new ArrayList<>(16);
        map.put("id", ids);
        map.put(VECTOR_FIELD_NAME, vectors);
        map.put("knowledgeId", retKnowledgeIds);
        for (int i=0; i<datas.size(); i++) {
            String id = datas.getString(i, "_id");
            int pos = id.lastIndexOf("_");
            // Takes the part after the last underscore, so KM_1_f_e_42 yields 42, and an id with
            // no underscore is parsed whole.
            String trueId = pos > 0 ? id.substring(pos + 1) : id;
            ids.add(Long.parseLong(trueId));
            float[] vector = datas.getFloatVector(i, VECTOR_FIELD_NAME);
            List<Float> listVectors = new ArrayList<>(vector.length);
            for (float v : vector) {
                listVectors.add(v);
            }
            vectors.add(listVectors);
            retKnowledgeIds.add(datas.getLong(i, "knowledgeId"));
        }
        return map;
    }


    private String generateCollectionName() {
        // The name depends on the account of the current request context, so services built under
        // different accounts name different collections.
        String accountId = RequestContext.get().getAccountId();
        return String.format("KM_%s_%s_%s", accountId, formId, vdbClient.getEmbeddingName());
    }

    public void deleteAll(String entityId) {
        // Recomputes the name from the current request context rather than using the stored field,
        // and removes everything the client holds under that name.
        vdbClient.deleteAll(this.generateCollectionName());
    }

}
