/*
 * Base for stores in which store and batchStore only forward to doStore and doBatchStore, vector
 * search is reported as supported and full text as not; subclasses still supply doSearch, delete,
 * query, deleteAll and close.
 */
package kd.bos.gptas.common.vectordb.service;

import java.util.List;

import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.util.Pair;

/**
 * 知识库向量存储：存储交给 doStore / doBatchStore
 */
public abstract class KnowledgeVectorStoreService implements VectorStoreService {

    /**
     * Empty body; a subclass overrides it if it needs setup.
     */
    public void initialize() {
    }

    @Override
    public boolean store(VectorChunk vectorChunk) {
        return doStore(vectorChunk);
    }

    @Override
    public Pair<List<VectorChunk>, List<VectorChunk>> batchStore(List<VectorChunk> vectorChunks) {
        return doBatchStore(vectorChunks);
    }

    public abstract boolean doStore(VectorChunk vectorChunk);

    public abstract Pair<List<VectorChunk>, List<VectorChunk>> doBatchStore(List<VectorChunk> vectorChunks);

    @Override
    public boolean supportVector() {
        return true;
    }

    @Override
    public boolean supportFullText() {
        return false;
    }
}
