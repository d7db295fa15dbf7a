/*
 * Handles Milvus gRPC calls against a map of in-memory collections keyed by name, each holding its
 * schema and its rows by primary key in insertion order. Row reads and writes synchronize on the
 * collection, while creating and dropping collections goes through the concurrent map alone. start
 * must be called before getPort or stop, since both use the server it builds. Every handler
 * answers once through reply, and failures come back in the response Status rather than as gRPC
 * errors.
 */
package stubs.milvus;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Stand-in Milvus server: a gRPC server on a loopback port that keeps collections in memory and
 * answers the RPCs that the Milvus Java SDK sends for the adapter's calls. Search ranks the rows
 * exactly by squared L2 distance. Filter expressions: {@code field in [..]}, {@code field > n},
 * and parenthesised terms joined by {@code and}. It checks no password.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final int COLLECTION_NOT_EXISTS = 100;

    private final Map<String, Collection> collections = new ConcurrentHashMap<>();
    private Server server;

    private static class Collection {
        private final CollectionSchema schema;
        private final Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        private volatile boolean loaded;

        Collection(CollectionSchema schema) {
            this.schema = schema;
        }
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static MilvusServer start() throws IOException {
        MilvusServer milvus = new MilvusServer();
        milvus.server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(milvus)
                .maxInboundMessageSize(Integer.MAX_VALUE)
                .build()
                .start();
        return milvus;
    }

    public int getPort() {
        return server.getPort();
    }

    public String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public void stop() {
        server.shutdownNow();
    }

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        reply(observer, BoolResponse.newBuilder().setStatus(ok())
                .setValue(collections.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        try {
            CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
            Collection old = collections.putIfAbsent(request.getCollectionName(), new Collection(schema));
            reply(observer, old == null ? ok() : error(1, "collection already exists: " + request.getCollectionName()));
        } catch (InvalidProtocolBufferException e) {
            reply(observer, error(1, "bad schema: " + e.getMessage()));
        }
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        Collection collection = collections.get(request.getCollectionName());
        reply(observer, collection == null
                ? DescribeCollectionResponse.newBuilder().setStatus(notExists(request.getCollectionName())).build()
                : DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(collection.schema)
                .setCollectionName(request.getCollectionName()).build());
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        reply(observer, collections.remove(request.getCollectionName()) == null
                ? notExists(request.getCollectionName()) : ok());
    }

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        // No index is built and the index parameters are ignored; only the collection's existence
        // is checked, whereas Milvus builds the requested index.
        reply(observer, collections.containsKey(request.getCollectionName()) ? ok() : notExists(request.getCollectionName()));
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection != null) {
            // The loaded flag only feeds the in-memory percentage in showCollections, which is 0
            // or 100 here rather than a real loading progress.
            collection.loaded = true;
        }
        reply(observer, collection == null ? notExists(request.getCollectionName()) : ok());
    }

    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(ok());
        List<String> names = request.getCollectionNamesCount() > 0
                ? request.getCollectionNamesList() : new ArrayList<>(collections.keySet());
        for (String name : names) {
            Collection collection = collections.get(name);
            if (collection == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notExists(name)).build());
                return;
            }
            response.addCollectionNames(name).addInMemoryPercentages(collection.loaded ? 100 : 0);
        }
        reply(observer, response.build());
    }

    @Override
    public void checkHealth(CheckHealthRequest request, StreamObserver<CheckHealthResponse> observer) {
        // Always reports healthy, unlike a Milvus server, which reports the state of its
        // components.
        reply(observer, CheckHealthResponse.newBuilder().setStatus(ok()).setIsHealthy(true).build());
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notExists(request.getCollectionName())).build());
            return;
        }
        String primaryKey = primaryKey(collection.schema);
        List<Map<String, Object>> rows = new ArrayList<>(request.getNumRows());
        for (int i = 0; i < request.getNumRows(); i++) {
            rows.add(new HashMap<>());
        }
        for (FieldData field : request.getFieldsDataList()) {
            List<?> values = values(field);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).put(field.getFieldName(), values.get(i));
            }
        }
        IDs.Builder ids = IDs.newBuilder();
        LongArray.Builder longIds = LongArray.newBuilder();
        StringArray.Builder stringIds = StringArray.newBuilder();
        synchronized (collection) {
            for (Map<String, Object> row : rows) {
                Object id = row.get(primaryKey);
                collection.rows.put(id, row);
                if (id instanceof Long) {
                    longIds.addData((Long) id);
                } else {
                    stringIds.addData(String.valueOf(id));
                }
            }
        }
        ids = longIds.getDataCount() > 0 ? ids.setIntId(longIds) : ids.setStrId(stringIds);
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(ids).setInsertCnt(rows.size()).build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notExists(request.getCollectionName())).build());
            return;
        }
        Predicate<Map<String, Object>> filter = Expression.parse(request.getExpr());
        long deleted;
        synchronized (collection) {
            int before = collection.rows.size();
            collection.rows.values().removeIf(filter);
            deleted = before - collection.rows.size();
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setDeleteCnt(deleted).build());
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        // Search and query run whether or not loadCollection was called, whereas Milvus rejects
        // them on a collection that is not loaded.
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, SearchResults.newBuilder().setStatus(notExists(request.getCollectionName())).build());
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (KeyValuePair pair : request.getSearchParamsList()) {
            params.put(pair.getKey(), pair.getValue());
        }
        int topK = Integer.parseInt(params.get("topk"));
        // Only topk and anns_field are read from the search parameters, so any metric type the
        // request names is ignored and ranking is always by squared L2 distance, unlike Milvus,
        // which uses the requested metric.
        String vectorField = params.get("anns_field");
        String primaryKey = primaryKey(collection.schema);
        List<Map<String, Object>> candidates = rows(collection, Expression.parse(request.getDsl()));
        SearchResultData.Builder results = SearchResultData.newBuilder().setTopK(topK);
        LongArray.Builder ids = LongArray.newBuilder();
        List<Map<String, Object>> hits = new ArrayList<>();
        try {
            PlaceholderGroup group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
            List<ByteString> queries = group.getPlaceholders(0).getValuesList();
            results.setNumQueries(queries.size());
            for (ByteString query : queries) {
                float[] target = floats(query);
                List<Object[]> ranked = new ArrayList<>(candidates.size());
                for (Map<String, Object> row : candidates) {
                    ranked.add(new Object[]{row, squaredL2(target, (List<?>) row.get(vectorField))});
                }
                ranked.sort(Comparator.comparingDouble(o -> (Float) o[1]));
                List<Object[]> top = ranked.subList(0, Math.min(topK, ranked.size()));
                results.addTopks(top.size());
                for (Object[] hit : top) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) hit[0];
                    hits.add(row);
                    ids.addData((Long) row.get(primaryKey));
                    results.addScores((Float) hit[1]);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(1, "bad placeholder group")).build());
            return;
        }
        results.setIds(IDs.newBuilder().setIntId(ids));
        for (String name : request.getOutputFieldsList()) {
            results.addFieldsData(fieldData(collection.schema, name, hits)).addOutputFields(name);
        }
        reply(observer, SearchResults.newBuilder().setStatus(ok()).setResults(results)
                .setCollectionName(request.getCollectionName()).build());
    }

    @Override
    public void query(QueryRequest request, StreamObserver<QueryResults> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, QueryResults.newBuilder().setStatus(notExists(request.getCollectionName())).build());
            return;
        }
        long offset = 0;
        long limit = Long.MAX_VALUE;
        for (KeyValuePair pair : request.getQueryParamsList()) {
            if ("offset".equals(pair.getKey())) {
                offset = Long.parseLong(pair.getValue());
            } else if ("limit".equals(pair.getKey())) {
                limit = Long.parseLong(pair.getValue());
            }
        }
        List<Map<String, Object>> rows = rows(collection, Expression.parse(request.getExpr()));
        int from = (int) Math.min(offset, rows.size());
        rows = rows.subList(from, (int) Math.min(rows.size(), from + limit));
        QueryResults.Builder results = QueryResults.newBuilder().setStatus(ok())
                .setCollectionName(request.getCollectionName());
        for (String name : request.getOutputFieldsList()) {
            results.addFieldsData(fieldData(collection.schema, name, rows)).addOutputFields(name);
        }
        reply(observer, results.build());
    }

    private static List<Map<String, Object>> rows(Collection collection, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (collection) {
            for (Map<String, Object> row : collection.rows.values()) {
                if (filter.test(row)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static String primaryKey(CollectionSchema schema) {
        for (FieldSchema field : schema.getFieldsList()) {
            if (field.getIsPrimaryKey()) {
                return field.getName();
            }
        }
        throw new IllegalStateException("no primary key in " + schema.getName());
    }

    private static List<?> values(FieldData field) {
        switch (field.getType()) {
            case Int64:
                return field.getScalars().getLongData().getDataList();
            case VarChar:
                return field.getScalars().getStringData().getDataList();
            case FloatVector:
                int dim = (int) field.getVectors().getDim();
                List<Float> data = field.getVectors().getFloatVector().getDataList();
                List<List<Float>> vectors = new ArrayList<>();
                for (int i = 0; i < data.size(); i += dim) {
                    vectors.add(new ArrayList<>(data.subList(i, i + dim)));
                }
                return vectors;
            default:
                throw new UnsupportedOperationException("field type " + field.getType());
        }
    }

    @SuppressWarnings("unchecked")
    private static FieldData fieldData(CollectionSchema schema, String name, List<Map<String, Object>> rows) {
        FieldSchema fieldSchema = schema.getFieldsList().stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no field " + name));
        FieldData.Builder field = FieldData.newBuilder().setFieldName(name).setType(fieldSchema.getDataType());
        if (fieldSchema.getDataType() == DataType.Int64) {
            LongArray.Builder longs = LongArray.newBuilder();
            rows.forEach(row -> longs.addData(row.get(name) == null ? 0L : (Long) row.get(name)));
            return field.setScalars(ScalarField.newBuilder().setLongData(longs)).build();
        }
        if (fieldSchema.getDataType() == DataType.VarChar) {
            StringArray.Builder strings = StringArray.newBuilder();
            rows.forEach(row -> strings.addData(String.valueOf(row.get(name))));
            return field.setScalars(ScalarField.newBuilder().setStringData(strings)).build();
        }
        if (fieldSchema.getDataType() == DataType.FloatVector) {
            FloatArray.Builder floats = FloatArray.newBuilder();
            rows.forEach(row -> floats.addAllData((List<Float>) row.get(name)));
            int dim = Integer.parseInt(fieldSchema.getTypeParamsList().stream()
                    .filter(p -> p.getKey().equals("dim")).findFirst().map(KeyValuePair::getValue).orElse("0"));
            return field.setVectors(VectorField.newBuilder().setDim(dim).setFloatVector(floats)).build();
        }
        throw new UnsupportedOperationException("field type " + fieldSchema.getDataType());
    }

    private static float[] floats(ByteString bytes) {
        ByteBuffer buffer = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        float[] vector = new float[buffer.remaining() / Float.BYTES];
        for (int i = 0; i < vector.length; i++) {
            vector[i] = buffer.getFloat();
        }
        return vector;
    }

    private static float squaredL2(float[] target, List<?> vector) {
        float sum = 0;
        for (int i = 0; i < target.length; i++) {
            float d = target[i] - ((Number) vector.get(i)).floatValue();
            sum += d * d;
        }
        return sum;
    }

    private static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).build();
    }

    private static Status error(int code, String reason) {
        return Status.newBuilder().setCode(code).setErrorCode(ErrorCode.UnexpectedError).setReason(reason).build();
    }

    private static Status notExists(String name) {
        return error(COLLECTION_NOT_EXISTS, "collection not found: " + name);
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }
}
