/*
 * Runs the VDB-backed store proxy with a plugin that gives every entity the same split settings,
 * turning vector and full-text indexing on or off per test. It covers entities sharing one
 * collection, an entity with a collection created in advance under its own name, full-text-only
 * search, and hybrid search with filters and a score limit. Every test passes its own embedding
 * name, which keeps the stores apart. A shared helper checks nearest search, delete, paged query
 * and full removal for one entity.
 */
package kd.bos.gptas.adapter.vectordb.vdb;

import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.chunk;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.ids;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.query;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.sixChunks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.bos.gptas.adapter.vectordb.vdb.service.VDBServiceProxy;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;

class VDBServiceFactoryTest {

    private static final List<String> BOTH = Arrays.asList("kb_a", "kb_b");

    @BeforeAll
    static void host() {
        Host.start();
    }

    /**
     * The cast is needed to reach setVectorStorePlugin; the plugin ignores the entity id and
     * returns the same SplitConfig for all.
     */
    private static VDBServiceProxy store(String embeddingName, boolean vector, boolean fullText) {
        VDBServiceProxy store = (VDBServiceProxy) new VDBServiceFactory().getVectorStore(4, embeddingName);
        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setEnableVector(vector);
        splitConfig.setEnableFullText(fullText);
        store.setVectorStorePlugin(Collections.singletonList(entityId -> splitConfig));
        return store;
    }

    /**
     * sixChunks builds new objects each call, so changing contents here leaves other tests' chunks
     * alone; content i goes to chunk id i+1.
     */
    private static List<VectorChunk> sixChunksWithWords() {
        List<VectorChunk> chunks = sixChunks();
        String[] contents = {"milvus stores vectors", "invoices are paid monthly", "vector tables in milvus",
                "bank transfer of the invoice", "monthly report", "vector search in the archive"};
        for (int i = 0; i < chunks.size(); i++) {
            chunks.get(i).getChunk().setContent(contents[i]);
        }
        return chunks;
    }

    /**
     * The search vector must equal firstId's own vector, so that chunk comes first with a score of
     * 0 within 1e-6.
     */
    private void storeSearchDeleteAndQuery(VDBServiceProxy store, String entityId, long firstId, Float... vector) {
        List<VectorResult> nearest = store.doSearch(query(1, 1f, Collections.singletonList(entityId), vector));
        assertEquals(Collections.singletonList(firstId), ids(nearest));
        assertEquals(entityId, nearest.get(0).getChunk().getEntityId());
        assertEquals(0f, nearest.get(0).getScore(), 1e-6);

        store.delete(entityId, Collections.singletonList(firstId));
        // The search uses top 6 and limit 1, and the deleted chunk must be absent from its
        // results.
        assertTrue(!ids(store.doSearch(query(6, 1f, Collections.singletonList(entityId), 1f, 0f, 0f, 0f))).contains(firstId));

        Map<String, List<?>> rows = store.query(entityId, null, 0, 10);
        // Each entity starts with three chunks, so two rows remain after one delete.
        assertEquals(2, rows.get("id").size());
        assertEquals(4, ((List<?>) rows.get("vector").get(0)).size());
        // Offset 1 with limit 1 must return the second row of the full query, so paging keeps the
        // same order.
        assertEquals(Collections.singletonList(rows.get("id").get(1)), store.query(entityId, null, 1, 1).get("id"));

        store.deleteAll(entityId);
        assertTrue(store.query(entityId, null, 0, 10).get("id").isEmpty());
    }

    @Test
    void storesSearchesDeletesAndQueriesInTheSharedCollection() {
        VDBServiceProxy store = store("SHARED", true, false);
        // The store reports both capabilities even though this SplitConfig turns full text off.
        assertTrue(store.supportVector() && store.supportFullText());
        assertEquals(6, store.batchStore(sixChunks()).getKey().size());

        // both entities share one collection: a search of kb_b finds only kb_b's chunks
        assertEquals(Arrays.asList(6L, 4L, 5L), ids(store.doSearch(query(3, 2f, Collections.singletonList("kb_b"), 1f, 0f, 0f, 0f))));
        VectorQuery byKnowledge = query(6, 2f, BOTH, 1f, 0f, 0f, 0f);
        byKnowledge.setKnowledgeIds(Collections.singletonList(200L));
        // Only chunk 3 has knowledge 200.
        assertEquals(Collections.singletonList(3L), ids(store.doSearch(byKnowledge)));

        storeSearchDeleteAndQuery(store, "kb_a", 1L, 1f, 0f, 0f, 0f);
        // kb_a's deleteAll in the shared collection must leave kb_b's three rows alone.
        assertEquals(3, store.query("kb_b", null, 0, 10).get("id").size());
    }

    @Test
    void storesSearchesDeletesAndQueriesInAnEntitysOwnCollection() {
        CollectionMeta own = new CollectionMeta();
        own.setName("KM_1001_kb_b_OWN");
        own.addField(new IdFieldMeta());
        VDBManager.getDefaultClient().createCollection(own);

        VDBServiceProxy store = store("OWN", true, false);
        store.batchStore(sixChunks());
        assertEquals(3, VDBManager.getDefaultClient().count("KM_1001_kb_b_OWN"));
        // This is chunk 6's own vector, so chunk 6 is nearest within kb_b.
        storeSearchDeleteAndQuery(store, "kb_b", 6L, 0.8f, 0f, 0.2f, 0f);
    }

    @Test
    void fullTextAloneFindsChunksByWords() {
        VDBServiceProxy store = store("FULLTEXT", false, true);
        store.batchStore(sixChunksWithWords());
        VectorQuery words = query(2, 1f, BOTH, 0f, 0f, 0f, 1f);
        words.setQueryText("milvus vector");
        List<VectorResult> results = store.doSearch(words);
        // Chunk 3 holds both query words and scores 0, and chunk 1 holds "milvus" and scores 0.5,
        // in line with the stub Filter's textMatch score of weight times one minus the share of
        // terms found.
        assertEquals(Arrays.asList(3L, 1L), ids(results));
        assertEquals("fulltext", results.get(0).getScoreFrom());
        assertEquals(0f, results.get(0).getScore(), 1e-6);
        assertEquals(0.5f, results.get(1).getScore(), 1e-6);

        // With vector search off, a null query vector must give the same results.
        words.setQueryVector(null);
        assertEquals(Arrays.asList(3L, 1L), ids(store.doSearch(words)));
    }

    @Test
    void bothSearchesTogetherWithFiltersAndLimitScore() {
        VDBServiceProxy store = store("HYBRID", true, true);
        store.batchStore(sixChunksWithWords());
        VectorQuery hybrid = query(1, 0.6f, BOTH, 0f, 1f, 0f, 0f);
        hybrid.setQueryText("monthly report");
        // nearest by vector is chunk 2, best by words chunk 5; the other entity's nearest (distance 1) is too far
        assertEquals(Arrays.asList(2L, 5L), ids(store.doSearch(hybrid)));

        // This adds groups 2000 and 3000 to the other filters; together they leave chunks 3, 4 and
        // 6.
        VectorQuery filtered = query(6, 0.99f, BOTH, 1f, 0f, 0f, 0f);
        filtered.setQueryText("vector");
        filtered.setChunkTypes(Arrays.asList("text", "table"));
        filtered.setGroupIds(Arrays.asList(2000L, 3000L));
        filtered.setChunkIds(Arrays.asList(3L, 4L, 6L));
        // chunk 4 is too far by vector and holds no "vector"; chunks 3 and 6 come once each
        assertEquals(Arrays.asList(3L, 6L), ids(store.doSearch(filtered)));
    }
}
