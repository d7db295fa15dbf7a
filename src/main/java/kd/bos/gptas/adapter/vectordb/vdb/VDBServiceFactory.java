/*
 * Registers the vector store under the name "vdb" and hands each request for a dimension and
 * embedding name to VDBServiceManager.getStore.
 */
package kd.bos.gptas.adapter.vectordb.vdb;

import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class VDBServiceFactory implements VectorStoreFactory {

    public String getName() {
        return "vdb";
    }

    public VectorStoreService getVectorStore(int dimension, String embeddingName) {
        return VDBServiceManager.getStore(dimension, embeddingName);
    }
}
