/*
 * Turns one text or a list of texts into EmbeddingVectors, failing with the unchecked
 * EmbeddingException; getModelType and supportBatch describe the implementation.
 */
package kd.bos.gptas.common.embedding.service;

import java.util.List;

import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public interface EmbeddingService {

    EmbeddingVector embed(String text) throws EmbeddingException;

    List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException;

    String getModelType();

    boolean supportBatch();
}
