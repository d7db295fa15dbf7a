/*
 * Contract for a vector store: write VectorChunks one at a time or in a batch, search with a
 * VectorQuery, page through, delete or wipe an entity's chunks, and report whether vector and
 * full-text search are supported.
 */
package kd.bos.gptas.common.vectordb.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.util.Pair;

/**
 * 向量存储服务
 */
public interface VectorStoreService {

    boolean store(VectorChunk vectorChunk);

    /**
     * @return 成功的切片（key）与失败的切片（value）
     */
    Pair<List<VectorChunk>, List<VectorChunk>> batchStore(List<VectorChunk> vectorChunks);

    List<VectorResult> doSearch(VectorQuery vectorQuery);

    void delete(String entityId, List<Long> chunkIds);

    /**
     * @return id、vector、knowledgeId 三列
     */
    Map<String, List<?>> query(String entityId, List<Long> knowledgeIds, long start, long limit);

    void deleteAll(String entityId);

    boolean supportVector();

    boolean supportFullText();

    void close();
}
