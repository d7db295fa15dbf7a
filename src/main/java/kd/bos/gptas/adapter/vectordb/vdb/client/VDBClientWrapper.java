/*
 * Wraps one VDBClient bound to a fixed vector dimension and embedding name, checking that
 * collections exist and that vectors have that length before passing inserts and searches through.
 * createCollection either creates a collection and waits until its metadata can be read, or adds
 * only the fields the stored collection lacks. Server features are kept in a local memory cache
 * keyed by account id and read by supportVector and supportFullText, which reset the cache when
 * fetching fails.
 */
package kd.bos.gptas.adapter.vectordb.vdb.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.ServerFeatures;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * VDBClientWrapper用于包装VDBClient，提供自定义方法，目的是简化调用。
 */
public class VDBClientWrapper {

    private final static Log log = LogFactory.getLog(VDBClientWrapper.class);
    private VDBClient vdbClient;
    /**
     * Expected length of every vector inserted with checking on and of every search vector.
     */
    private int dimension;
    private String embeddingName;
    /**
     * Feature sets from the server, keyed by account id; built in the constructor, cleared on
     * lookup failure and removed on close.
     */
    private LocalMemoryCache mapFeatures;

    public VDBClientWrapper(VDBClient vdbClient, int dimension, String embeddingName) {
        this.vdbClient = vdbClient;
        this.dimension = dimension;
        this.embeddingName = embeddingName;

        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setMaxItemSize(30000);
        cacheConfigInfo.setTimeout(300);

        String type = CacheKeyUtil.getAcctId()+".vbdclient.features";
        // The cache name combines the account id with a fixed suffix, holding up to 30000 items
        // with a timeout of 300.
        mapFeatures = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(Instance.getClusterName(), type, cacheConfigInfo);
    }

    /**
     * 初始化 VDBClient 的配置和环境。
     * <p>
     * 该方法用于根据传入的 VDBClientConfig 配置对 VDBClient 进行初始化，
     * 确保客户端在调用前已经正确配置和准备就绪。
     * </p>
     *
     * @param config VDBClient 的配置对象，包含初始化所需的所有参数
     */
    public void init(VDBClientConfig config) {

        vdbClient.init(config);
    }

    /**
     * 向指定的文档集合中插入数据。
     *
     * @param collectionData 包含要插入的数据及元信息的集合数据
     * @throws IllegalArgumentException 如果文档集合不存在，则抛出异常
     */
    public void insert(CollectionData collectionData, boolean checkVector) {
        // 检查文档集合是否存在
        if (!vdbClient.existsCollection(collectionData.getMeta().getName())) {
            // Insert fails fast on a missing collection, whereas delete on a missing collection
            // does nothing.
            throw new IllegalArgumentException("collection not exists,can't insert data.");
        }
        // With checkVector false, rows of any vector length reach the client unchecked.
        if (checkVector) {
            validateVectorDimension(collectionData.getData());
        }
        // 执行数据插入操作
        vdbClient.insert(collectionData);
    }

    public void delete(String collectionName, Object[] ids) {
        if (existsCollection(collectionName)) {
            vdbClient.delete(collectionName, ids);
        }
    }

    /**
     * Rejects a null vector, or one whose length is not the wrapper's dimension, before the client
     * is called; the filtered overload does the same.
     */
    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields) {
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName, destVector, topk, selectFields);
    }

    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields, Filter filter) {
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName, destVector, topk, selectFields, filter);
    }

    public CollectionData query(String collectionName, int top, String[] selectFields) {
        return vdbClient.query(collectionName, top, selectFields);
    }

    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields) {
        return vdbClient.query(collectionName, limit, offset, selectFields);
    }

    public CollectionData query(QueryParameters parameters) {
        return vdbClient.query(parameters);
    }

    /**
     * 创建或更新一个集合。如果集合已存在，则对比字段差异并添加新的字段。
     *
     * @param collectionMeta 集合的元数据
     */
    public void createCollection(CollectionMeta collectionMeta) {
        // 判断集合是否存在
        boolean existsCollection = vdbClient.existsCollection(collectionMeta.getName());
        // A new collection returns inside the loop, so its fields are never compared; fields are
        // only appended to a collection that already existed.
        if (!existsCollection) {
            // 如果集合不存在，直接创建
            vdbClient.createCollection(collectionMeta);
            // 遍历判断集合是否创建成功
            int count = 0;
            // Polls the metadata until it appears: after 21 empty reads, with 20 pauses of 200 ms
            // between them (about 4 seconds), it gives up with a RuntimeException.
            while (true) {
                CollectionMeta existingCollectionMeta = vdbClient.queryMeta(collectionMeta.getName());
                if (existingCollectionMeta != null) {
                    return;
                }

                if (++count > 20) {
                    throw new RuntimeException("collection create failed.");
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt during the wait is rethrown wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }

        // 查询现有集合的元信息
        CollectionMeta existingCollectionMeta = vdbClient.queryMeta(collectionMeta.getName());
        // 找出新集合元数据中比原来字段多出来的部分
        List<FieldMeta> list = findNewFields(collectionMeta, existingCollectionMeta);
        // 如果有字段的差异，则添加这些新字段
        if (!list.isEmpty()) {
            // Only fields whose names are absent are added; an existing field with the same name
            // but different settings is left as is.
            vdbClient.appendFields(collectionMeta.getName(), list.toArray(new FieldMeta[0]));
        }
    }

    /**
     * 找出新字段中比现有字段多出来的部分。
     *
     * @param collectionMeta         新的集合元数据
     * @param existingCollectionMeta 现有的集合元数据
     * @return 新字段列表
     */
    private List<FieldMeta> findNewFields(CollectionMeta collectionMeta, CollectionMeta existingCollectionMeta) {
        // Any null metadata or field array yields an empty list, so createCollection then appends
        // nothing.
        if (collectionMeta == null || existingCollectionMeta == null) {
            return new ArrayList<>();
        }
        FieldMeta[] fields = collectionMeta.getFields();
        if (fields == null) {
            return new ArrayList<>();
        }
        FieldMeta[] existingFields = existingCollectionMeta.getFields();
        if (existingFields == null) {
            return new ArrayList<>();
        }
        // 提取已存在的字段名称
        Set<String> existNames = new HashSet<>(Arrays.asList(existingFields).stream().map(FieldMeta::getName).collect(Collectors.toList()));

        // 预先分配适当大小的列表，避免多次扩容
        List<FieldMeta> list = new ArrayList<>(Math.max(0, fields.length - existNames.size()));
        // 筛选出不在现有字段中的新字段
        Arrays.stream(fields)
                .filter(field -> !existNames.contains(field.getName()))
                .forEach(list::add);

        // The list keeps the order of the requested fields; its initial capacity was the count
        // difference, e.g. 5 requested against 3 existing gives 2, floored at 0.
        return list;
    }

    /**
     * 删除指定名称的集合。
     *
     * @param collectionName 要删除的集合名称
     */
    public void dropCollection(String collectionName) {
        vdbClient.dropCollection(collectionName);
    }

    /**
     * 检查指定名称的集合是否存在。
     *
     * @param collectionName 要检查的集合名称
     * @return 如果集合存在则返回true，否则返回false
     */
    public boolean existsCollection(String collectionName) {
        return vdbClient.existsCollection(collectionName);
    }

    /**
     * 统计指定集合中的数据总数。
     *
     * @param collectionName 集合名称
     * @return 数据总数
     */
    public long count(String collectionName) {
        return vdbClient.count(collectionName);
    }

    /**
     * 关闭客户端连接并清理资源。
     *
     * @throws Exception 关闭过程中可能出现的异常
     */
    public void close() throws Exception {
        // The client is closed only if present, then the feature cache is removed.
        if (vdbClient != null) {
            vdbClient.close();
        }
        mapFeatures.remove();
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Changing the dimension changes what later insert checks and searches accept.
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getEmbeddingName() {
        return embeddingName;
    }

    /**
     * Null or empty data is rejected; within rows, only double[] values are compared to the
     * dimension, so a row with no double[] passes.
     */
    private void validateVectorDimension(Object[][] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Collection data cannot be empty");
        }

        for (Object[] row : data) {
            for (Object field : row) {
                if (field instanceof double[]) {
                    double[] vector = (double[]) field;
                    if (vector.length != dimension) {
                        throw new IllegalArgumentException(
                                String.format("Vector dimension mismatch. Expected: %d, Found: %d",
                                        dimension, vector.length)
                        );
                    }
                }
            }
        }
    }

    private void validateSearchVector(double[] vector) {
        if (vector == null) {
            throw new IllegalArgumentException("Search vector cannot be null");
        }
        if (vector.length != dimension) {
            throw new IllegalArgumentException(
                    String.format("Search vector dimension mismatch. Expected: %d, Found: %d",
                            dimension, vector.length)
            );
        }
    }

    /**
     * Unlike the delete overloads, this does not check that the collection exists first.
     */
    public void deleteAll(String collectionName) {
        vdbClient.deleteAll(collectionName);

    }

    public void delete(String collectionName, Filter filter) {
        if (existsCollection(collectionName)) {
            vdbClient.delete(collectionName, filter);
        }
    }

    private void initFeatures() {
        // Fetch the server features when none are cached or keyword search is not among them
        Set<ServerFeatures> features = (Set<ServerFeatures>) mapFeatures.get(CacheKeyUtil.getAcctId());
        // Because a cached set lacking keyword search triggers a new fetch, a server without it is
        // queried on every feature lookup.
        if (features == null) {
            mapFeatures.put(CacheKeyUtil.getAcctId(),vdbClient.getFeatures());
        }
        else{
            if (!features.contains(ServerFeatures.KEYWORD_SEARCH)){
                mapFeatures.put(CacheKeyUtil.getAcctId(),vdbClient.getFeatures());
            }
        }
    }

    /**
     * Any failure, including a null cached set, is logged, clears the whole feature cache so the
     * next call fetches again, and reports false.
     */
    public boolean supportVector() {
        try {
            initFeatures();
            return ((Set<ServerFeatures>) mapFeatures.get(CacheKeyUtil.getAcctId())).contains(ServerFeatures.VECTOR_SEARCH);
        }
        catch (Exception ex){
            log.warn(ex.getMessage());
            mapFeatures.clear();
            return false;
        }
    }

    /**
     * Same fetch and failure handling as supportVector, but tests for keyword search.
     */
    public boolean supportFullText() {
        try {
            initFeatures();
            return ((Set<ServerFeatures>) mapFeatures.get(CacheKeyUtil.getAcctId())).contains(ServerFeatures.KEYWORD_SEARCH);
        }
        catch (Exception ex){
            log.warn(ex.getMessage());
            mapFeatures.clear();
            return false;
        }
    }
}
