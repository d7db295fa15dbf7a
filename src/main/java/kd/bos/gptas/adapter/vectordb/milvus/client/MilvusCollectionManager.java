/*
 * Carries out collection setup, filtered vector search, query, insert, delete and drop on Milvus
 * for one configuration. Every call fetches the shared client through MilvusClientHolder, so a
 * periodic health check and reconnect may happen before any operation. initialize must run first
 * for a collection: it creates the collection with its five fields and an IVF_FLAT L2 vector index
 * when absent, then loads it. Searches combine optional id filters into one expression and derive
 * nprobe from the dimension and a tenant setting. Most failed calls become VectorException; a
 * failed search throws a plain RuntimeException.
 */
package kd.bos.gptas.adapter.vectordb.milvus.client;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MilvusCollectionManager implements Closeable {

    private static final Log log = LogFactory.getLog(MilvusCollectionManager.class);

    private final MilvusConfig config;

    public MilvusCollectionManager(MilvusConfig config) {
        this.config = config;
    }

    /**
     * Creation must come before loading, since loading a collection that does not exist fails and
     * raises VectorException.
     */
    public void initialize(String collectionName) {
        createCollectionIfNotExists(collectionName);
        loadCollection(collectionName);
    }

    private MilvusServiceClient getHealthClient() {
        return MilvusClientHolder.getServiceClient(config);
    }

    private void createCollectionIfNotExists(String collectionName) {
        R<Boolean> result = getHealthClient().hasCollection(
                HasCollectionParam.newBuilder().withCollectionName(collectionName).build());

        // Only an explicit false answer triggers creation; a null answer skips it and initialize
        // goes on to loading.
        if (Boolean.FALSE.equals(result.getData())) {
            List<FieldType> fields = createFieldTypes();
            CreateCollectionParam createParam = CreateCollectionParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withDescription("Vector collection for GPTAS")
                    .withShardsNum(2)
                    .withFieldTypes(fields)
                    .build();

            R<RpcStatus> createResult = getHealthClient().createCollection(createParam);
            if (createResult.getStatus() != R.Status.Success.getCode()) {
                throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, "create collection failed: " + createResult.getMessage());
            }
            log.info("Collection created: {}", createResult);
            // The index is built only when this call created the collection, so an existing
            // collection keeps whatever index it already has.
            createIndex(collectionName);
        }
    }

    /**
     * Builds five fields. id is the primary key with auto id off, so every insert must supply its
     * own id values. repoId holds strings of at most 50 characters.
     */
    private List<FieldType> createFieldTypes() {
        List<FieldType> fieldTypes = new ArrayList<>(3);

        fieldTypes.add(FieldType.newBuilder()
                .withName("id")
                .withDataType(DataType.Int64)
                .withPrimaryKey(true)
                .withAutoID(false)
                .build());

        fieldTypes.add(FieldType.newBuilder()
                .withName("vector")
                .withDataType(DataType.FloatVector)
                .withDimension(config.getDimension())
                .build());

        fieldTypes.add(FieldType.newBuilder()
                .withName("repoId")
                .withDataType(DataType.VarChar)
                .withMaxLength(50)
                .build());

        fieldTypes.add(FieldType.newBuilder()
                    .withName("knowledgeId")
                    .withDataType(DataType.Int64)
                    .build());
        fieldTypes.add(FieldType.newBuilder()
                .withName("groupId")
                .withDataType(DataType.Int64)
                .build());

        return fieldTypes;
    }

    private void createIndex(String collectionName) {
        CreateIndexParam indexParam = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName("vector")
                .withIndexType(IndexType.IVF_FLAT)
                .withMetricType(MetricType.L2)
                .withExtraParam(String.format("{\"nlist\":%d}", config.getDimension()))
                .withSyncMode(false)
                .build();

        R<RpcStatus> indexResult = getHealthClient().createIndex(indexParam);
        if (indexResult.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, "create index failed: " + indexResult.getMessage());
        }
        log.info("Index created: {}", indexResult);
    }

    private void loadCollection(String collectionName) {
        R<RpcStatus> loadResult = getHealthClient().loadCollection(
                LoadCollectionParam.newBuilder().withCollectionName(collectionName).build());
        if (loadResult.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, "load collection failed: " + loadResult.getMessage());
        }
        log.debug("Collection loaded: {}", loadResult);
    }

    /**
     * Fetches the collection schema and scans its field names. A failed describe call is logged
     * and returns false rather than throwing.
     */
    private boolean hasField(String collectionName, String fieldName) {

        DescribeCollectionParam describeParam = DescribeCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build();

        R<DescribeCollectionResponse> responseR = getHealthClient().describeCollection(describeParam);
        if (responseR.getStatus() != R.Status.Success.getCode()) {
            log.error("获取集合信息失败: {}", responseR.getMessage());
            return false;
        }
        List<FieldSchema> fieldsList = responseR.getData().getSchema().getFieldsList();

        for (FieldSchema field : fieldsList) {
            if (field.getName().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collections that have a groupId field count as new; if the schema cannot be read, the
     * collection is treated as old.
     */
    public boolean isNewVersionCollection(String collectionName) {
        return hasField(collectionName, "groupId");
    }

    public SearchResults search(String collectionName,
                                List<Float> vector,
                                List<String> chunkTypes,
                                List<Long> knowledgeIds,
                                List<Long> chunkIds,
                                List<Long> groupIds, int topK) {
        return search0(collectionName, vector,
                chunkTypes, knowledgeIds,
                chunkIds, groupIds, topK);
    }


    private SearchResults search0(String collectionName,
                                  List<Float> vector,
                                  List<String> chunkTypes,
                                  List<Long> knowledgeIds,
                                  List<Long> chunkIds,
                                  List<Long> groupIds, int topK) {
        // Each non-empty filter is wrapped in parentheses and joined with " and ". For example,
        // chunkTypes ["a"] and knowledgeIds [5, 7] give (repoId in ["a"]) and (knowledgeId in
        // [5,7]). When all four lists are null or empty, the expression is the empty string.
        StringBuilder expr = new StringBuilder();
        // Chunk types are matched against the repoId field.
        String exprChunkTypesStr = buildChunkTypesExpression(chunkTypes);
        String exprKnowIdStr = buildKnowledgeIdExpression(knowledgeIds);
        String exprChunkIdStr = buildChunkIdExpression(chunkIds);
        String exprGroupIdStr = buildGroupIdExpression(groupIds);

        if (StringUtils.isNotBlank(exprChunkTypesStr)) {
            expr.append("(").append(exprChunkTypesStr).append(")");
        }
        if (StringUtils.isNotBlank(exprKnowIdStr)) {
            if (expr.length() != 0) {
                expr.append(" and ");
            }
            expr.append("(").append(exprKnowIdStr).append(")");
        }
        if (StringUtils.isNotBlank(exprChunkIdStr)) {
            if (expr.length() != 0) {
                expr.append(" and ");
            }
            expr.append("(").append(exprChunkIdStr).append(")");
        }
        if (StringUtils.isNotBlank(exprGroupIdStr)) {
            if (expr.length() != 0) {
                expr.append(" and ");
            }
            expr.append("(").append(exprGroupIdStr).append(")");
        }


        List<String> outFields = new ArrayList<>();
        outFields.add("repoId");
        outFields.add("knowledgeId");
        
        // This costs an extra describeCollection round trip on every search. groupId is requested
        // only when the schema has it, so older collections can still be searched.
        boolean newVersionCollection = isNewVersionCollection(collectionName);

        if(newVersionCollection){
            outFields.add("groupId");
        }

        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(MetricType.L2)
                .withOutFields(outFields)
                .withTopK(topK)
                .withVectors(Collections.singletonList(vector))
                .withVectorFieldName("vector")
                .withExpr(expr.toString())
                .withParams(getNprobeParam(config.getDimension()))
                .build();


        R<SearchResults> response = getHealthClient().search(searchParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException(response.getMessage());
        }

        return response.getData();
    }

    public QueryResults query(QueryParam queryParam){
        R<QueryResults> response = getHealthClient().query(queryParam);
        if(response.getStatus() != R.Status.Success.getCode()){
            throw new VectorException(GptasErrorCode.VECTOR_SEARCH_ERROR, "Store operation query failed: " + response.getMessage());
        }
        return response.getData();
    }

    public MutationResult insert(InsertParam insertParam) {
        R<MutationResult> response = getHealthClient().insert(insertParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, "Store operation failed: " + response.getMessage());
        }
        return response.getData();
    }

    public MutationResult delete(DeleteParam deleteParam) {
        R<MutationResult> response = getHealthClient().delete(deleteParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR, "Store operation failed: " + response.getMessage());
        }
        return response.getData();
    }

    // nprobe is a tenant-configurable fraction (default 0.1) of nlist, which equals the dimension; at least 1
    private String getNprobeParam(int dimension) {
        String tenantId  = RequestContext.get().getTenantId();
        String nprobeRatio = SystemPropertyUtils.getProptyByTenant("milvus.search.nprobe.ratio.val", tenantId);
        Double ratio;
        // Worked example: dimension 768 with no tenant value gives ratio 0.1 and nprobe 76. A
        // ratio of 0.001 gives 0, which is raised to 1. A non-numeric tenant value makes
        // Double.valueOf throw NumberFormatException.
        if(StringUtils.isEmpty(nprobeRatio)){
            ratio = 0.1;
        }else{
            ratio = Double.valueOf(nprobeRatio);
        }

        // The cast truncates toward zero, so 768 × 0.15 = 115.2 becomes 115.
        int nprobe = (int)(dimension * ratio);
        log.debug("milvus search params nlist:{}, ratio:{}, nprobe:{}", dimension, ratio, nprobe);
        return String.format("{\"nprobe\":%s, \"offset\":0}", nprobe > 1 ? nprobe : 1);
    }

    private String buildChunkTypesExpression(List<String> chunkTypes) {
        if (chunkTypes == null || chunkTypes.isEmpty()) {
            return "";
        }
        // The HashSet removes duplicate values, so the order inside the brackets is not the input
        // order. Backslashes are doubled before quotes are escaped, so the added escape
        // backslashes are not doubled again; for example, a"b becomes "a\"b".
        String quotedIds = new HashSet<>(chunkTypes).stream()
                .map(id -> "\"" + String.valueOf(id).replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(","));
        return "repoId in [" + quotedIds + "]";
    }

    private String buildKnowledgeIdExpression(List<Long> knowledgeIds) {
        if (knowledgeIds == null || knowledgeIds.isEmpty()) {
            return "";
        }
        // Numeric ids are written unquoted after the HashSet removes duplicates; the same pattern
        // is used for chunk ids and group ids.
        String quotedIds = new HashSet<>(knowledgeIds).stream()
                .map(id -> "" + id + "")
                .collect(Collectors.joining(","));
        return "knowledgeId in [" + quotedIds + "]";
    }

    private String buildChunkIdExpression(List<Long> chunkIds) {
        if (chunkIds == null || chunkIds.isEmpty()) {
            return "";
        }
        String quotedIds = new HashSet<>(chunkIds).stream()
                .map(id -> "" + id + "")
                .collect(Collectors.joining(","));
        return "id in [" + quotedIds + "]";
    }

    private String buildGroupIdExpression(List<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return "";
        }
        String quotedIds = new HashSet<>(groupIds).stream()
                .map(id -> "" + id + "")
                .collect(Collectors.joining(","));
        return "groupId in [" + quotedIds + "]";
    }

    @Override
    public void close() {
        // The client is shared by every manager with equal host, port and credentials, so closing
        // here also closes it for them; their next call creates a new client.
        MilvusClientHolder.closeServiceClient(config);
    }

    public void dropCollection(DropCollectionParam dropCollectionParam) {
        R<RpcStatus> rpcStatusR = getHealthClient().dropCollection(dropCollectionParam);
        if (rpcStatusR.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_DELETE_ERROR, "drop collection failed: " + rpcStatusR.getMessage());
        }
    }

    public boolean existsCollection(String collectionName) {
        R<Boolean> result = getHealthClient().hasCollection(
                HasCollectionParam.newBuilder().withCollectionName(collectionName).build());
        // Unlike the check in createCollectionIfNotExists, a failed call here throws instead of
        // being read as an absent collection.
        if (result.getStatus() != R.Status.Success.getCode()) {
            throw new VectorException(GptasErrorCode.VECTOR_STORE_READ_ERROR, "has collection failed: " + result.getMessage());
        }
        return result.getData();
    }


}
