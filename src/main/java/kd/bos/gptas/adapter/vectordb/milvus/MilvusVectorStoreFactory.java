/*
 * Registers the vector store under the name "milvus" and hands out proxies from
 * MilvusVectorStoreManager, one per account, dimension and embedding name.
 */
package kd.bos.gptas.adapter.vectordb.milvus;

import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class MilvusVectorStoreFactory implements VectorStoreFactory {

    @Override
    public String getName() {
        return "milvus";
    }

    @Override
    public VectorStoreService getVectorStore(int dimension , String embeddingName) {
       return MilvusVectorStoreManager.getStore(dimension , embeddingName);

    }
}
