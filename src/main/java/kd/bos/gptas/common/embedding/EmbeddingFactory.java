/*
 * Creates an EmbeddingService for a vector dimension and model name.
 */
package kd.bos.gptas.common.embedding;

import kd.bos.gptas.common.embedding.service.EmbeddingService;

public interface EmbeddingFactory {

    EmbeddingService getEmbeddingService(int dimension, String modelName);
}
