/*
 * Builds the VectorChunk and VectorQuery values that the Milvus and VDB store tests share, and
 * pulls chunk ids out of search results so a test can check order with one list comparison. Each
 * chunk's group id is derived from its knowledge id, and its content from its id, so tests can
 * predict both. sixChunks spreads six 4-element vectors over two entities, placing chunks 1, 3 and
 * 6 near the point (1,0,0,0).
 */
package kd.bos.gptas.adapter.vectordb;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

/**
 * Chunks and queries that the vector store tests share.
 */
public final class VectorStoreFixtures {

    private VectorStoreFixtures() {
    }

    /**
     * The group id is the knowledge id times 10, so knowledge 100, 200 and 300 give groups 1000,
     * 2000 and 3000; the content is "chunk " followed by the id, and the vector list is fixed in
     * size.
     */
    public static VectorChunk chunk(long id, String entityId, long knowledgeId, String chunkType, Float... vector) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setEntityId(entityId);
        chunk.setKnowledgeId(knowledgeId);
        chunk.setGroupId(knowledgeId * 10);
        chunk.setChunkType(chunkType);
        chunk.setContent("chunk " + id);
        VectorChunk vectorChunk = new VectorChunk();
        vectorChunk.setChunk(chunk);
        vectorChunk.setVector(Arrays.asList(vector));
        return vectorChunk;
    }

    /**
     * The entity ids go into repositoryIds; knowledge ids, chunk types, chunk ids, group ids and
     * query text stay unset for each test to add.
     */
    public static VectorQuery query(int topK, float limitScore, List<String> entityIds, Float... vector) {
        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(entityIds);
        query.setTopK(topK);
        query.setLimitScore(limitScore);
        query.setQueryVector(Arrays.asList(vector));
        return query;
    }

    /**
     * Keeps the results' order, so a list comparison also checks ranking.
     */
    public static List<Long> ids(List<VectorResult> results) {
        return results.stream().map(r -> r.getChunk().getId()).collect(Collectors.toList());
    }

    /** Six chunks of two entities: kb_a holds 1-3 (knowledge 100, 100, 200), kb_b holds 4-6 (knowledge 300). */
    public static List<VectorChunk> sixChunks() {
        // Each call builds new objects, so a test may change these chunks without affecting
        // another test; the returned list itself is fixed in size.
        return Arrays.asList(
                chunk(1, "kb_a", 100, "text", 1f, 0f, 0f, 0f),
                chunk(2, "kb_a", 100, "text", 0f, 1f, 0f, 0f),
                chunk(3, "kb_a", 200, "table", 0.9f, 0.1f, 0f, 0f),
                chunk(4, "kb_b", 300, "text", 0f, 0f, 1f, 0f),
                chunk(5, "kb_b", 300, "text", 0f, 0f, 0f, 1f),
                chunk(6, "kb_b", 300, "text", 0.8f, 0f, 0.2f, 0f));
    }
}
