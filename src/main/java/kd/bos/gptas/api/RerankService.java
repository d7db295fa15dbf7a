/*
 * Contract that reorders chunks by relevance to a search text, given a topK.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;

public interface RerankService {

    List<RerankResult> rerank(String search, List<Chunk> chunks, int topK);
}
