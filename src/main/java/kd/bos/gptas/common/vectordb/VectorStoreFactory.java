/*
 * Creates a store for a vector dimension and embedding name; getName identifies the factory.
 */
package kd.bos.gptas.common.vectordb;

import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public interface VectorStoreFactory {

    String getName();

    VectorStoreService getVectorStore(int dimension, String embeddingName);
}
