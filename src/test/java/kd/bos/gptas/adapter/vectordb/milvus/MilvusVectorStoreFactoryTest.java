/*
 * Runs the Milvus-backed vector store against the stub server: storing, nearest-first search
 * across entities with a score limit and filters, deletion, paged queries, and full removal of an
 * entity. It also checks that a store built while milvus.port points at a second server writes
 * there, that closing one store leaves another working, and that missing settings and wrong
 * dimensions fail. A batch whose collection was dropped must come back among the failed chunks.
 * The first argument to getVectorStore is the vector dimension. Collection names include the
 * entity and the embedding name, so each test's own name keeps its data apart.
 */
package kd.bos.gptas.adapter.vectordb.milvus;

import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.chunk;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.ids;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.query;
import static kd.bos.gptas.adapter.vectordb.VectorStoreFixtures.sixChunks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;
import io.milvus.param.collection.HasCollectionParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.milvus.MilvusServer;

class MilvusVectorStoreFactoryTest {

    @BeforeAll
    static void host() {
        Host.start();
    }

    @Test
    void storesSearchesDeletesAndQueries() {
        VectorStoreService store = new MilvusVectorStoreFactory().getVectorStore(4, "JOB");
        // The pair's key holds the chunks that were stored and its value the chunks that failed,
        // so an empty value means all six went in.
        Pair<List<VectorChunk>, List<VectorChunk>> stored = store.batchStore(sixChunks());
        assertEquals(6, stored.getKey().size());
        assertTrue(stored.getValue().isEmpty());
        assertTrue(store.store(chunk(7, "kb_a", 200, "text", 0f, 0f, 0.5f, 0.5f)));

        List<String> both = Arrays.asList("kb_a", "kb_b");
        // From (1,0,0,0) the squared distances are 0 for chunk 1, 0.02 for chunk 3, 0.08 for chunk
        // 6 and 1.5 for chunk 7, so the top 3 are 1, 3 and 6. The order mixes both entities, and
        // an exact match scores 0.
        List<VectorResult> nearest = store.doSearch(query(3, 100f, both, 1f, 0f, 0f, 0f));
        assertEquals(Arrays.asList(1L, 3L, 6L), ids(nearest));
        Chunk first = nearest.get(0).getChunk();
        assertEquals("kb_a", first.getEntityId());
        assertEquals(100L, first.getKnowledgeId());
        // A group id of 1000 is knowledge 100 times 10 from the fixture, so the group field must
        // survive the round trip.
        assertEquals(1000L, first.getGroupId());
        assertEquals(0f, nearest.get(0).getScore());
        assertEquals("kb_b", nearest.get(2).getChunk().getEntityId());

        VectorQuery byKnowledge = query(3, 100f, both, 1f, 0f, 0f, 0f);
        byKnowledge.setKnowledgeIds(Collections.singletonList(200L));
        // Knowledge 200 holds chunk 3 (0.02) and chunk 7 (1.5), both inside the limit of 100.
        assertEquals(Arrays.asList(3L, 7L), ids(store.doSearch(byKnowledge)));

        store.delete("kb_a", Collections.singletonList(1L));
        // Once chunk 1 is deleted, the two nearest are chunk 3 and chunk 6.
        assertEquals(Arrays.asList(3L, 6L), ids(store.doSearch(query(2, 100f, both, 1f, 0f, 0f, 0f))));

        // The arguments are entity, knowledge ids, offset and limit; each field comes back as a
        // column list keyed by its name, with vectors as float lists.
        Map<String, List<?>> rows = store.query("kb_a", Collections.singletonList(200L), 0, 10);
        assertEquals(Arrays.asList(3L, 7L), rows.get("id"));
        assertEquals(Arrays.asList(200L, 200L), rows.get("knowledgeId"));
        assertEquals(Arrays.asList(0.9f, 0.1f, 0f, 0f), ((List<?>) rows.get("vector")).get(0));
        // After the delete, kb_a holds chunks 2, 3 and 7 in that order, so offset 1 with limit 1
        // gives chunk 3.
        assertEquals(Collections.singletonList(3L), store.query("kb_a", null, 1, 1).get("id"));

        store.deleteAll("kb_b");
        // A removed entity gives an empty id list, not a missing key.
        assertTrue(store.query("kb_b", null, 0, 10).get("id").isEmpty());
    }

    @Test
    void searchKeepsTheNearestAcrossEntitiesWithinTheLimitAndFilters() {
        VectorStoreService store = new MilvusVectorStoreFactory().getVectorStore(4, "RULES");
        store.batchStore(sixChunks());
        List<String> both = Arrays.asList("kb_a", "kb_b");

        // From (0.7,0,0.3,0) the squared distances are 0.02 for chunk 6, 0.14 for chunk 3 and 0.18
        // for chunk 1, so the top 2 are 6 and then 3.
        assertEquals(Arrays.asList(6L, 3L), ids(store.doSearch(query(2, 100f, both, 0.7f, 0f, 0.3f, 0f))));
        // squared L2 distances from (1,0,0,0): chunk 1 is 0, chunk 3 is 0.02, chunk 6 is 0.08, the rest 2
        assertEquals(Arrays.asList(1L, 3L), ids(store.doSearch(query(5, 0.05f, both, 1f, 0f, 0f, 0f))));

        VectorQuery filtered = query(5, 100f, both, 1f, 0f, 0f, 0f);
        filtered.setChunkTypes(Arrays.asList("text", "table"));
        filtered.setChunkIds(Arrays.asList(2L, 3L, 6L));
        filtered.setGroupIds(Arrays.asList(1000L, 2000L));
        // The chunk ids allow 2, 3 and 6, but group 3000 rules out chunk 6; chunk 3 (0.02) then
        // comes before chunk 2 (2), so the filters combine as AND.
        assertEquals(Arrays.asList(3L, 2L), ids(store.doSearch(filtered)));
    }

    @Test
    void storesWithOtherSettingsReachTheirOwnServer() throws IOException {
        // A store is first written on the default server; a second stub server is then started and
        // milvus.port points at it while the store named OTHER writes, and the old port is put
        // back in finally.
        new MilvusVectorStoreFactory().getVectorStore(4, "HOME").store(chunk(1, "kb_a", 100, "text", 1f, 0f, 0f, 0f));
        MilvusServer other = MilvusServer.start();
        String port = System.getProperty("milvus.port");
        System.setProperty("milvus.port", String.valueOf(other.getPort()));
        try {
            new MilvusVectorStoreFactory().getVectorStore(4, "OTHER").store(chunk(1, "kb_a", 100, "text", 1f, 0f, 0f, 0f));
        } finally {
            System.setProperty("milvus.port", port);
        }
        MilvusServiceClient client = new MilvusServiceClient(ConnectParam.newBuilder()
                .withHost(other.getHost()).withPort(other.getPort()).build());
        try {
            // Checks the second server directly for the collection name built from 1001, the
            // entity and the embedding name.
            assertTrue(client.hasCollection(HasCollectionParam.newBuilder().withCollectionName("KM_1001_kb_a_OTHER").build()).getData());
        } finally {
            client.close();
            other.stop();
        }
    }

    @Test
    void closingOneStoreLeavesTheOthersWorking() {
        // Two stores on the same server with different embedding names; after one is closed, the
        // other must still find chunk 1 nearest to (1,0,0,0).
        VectorStoreService closed = new MilvusVectorStoreFactory().getVectorStore(4, "CLOSED");
        VectorStoreService open = new MilvusVectorStoreFactory().getVectorStore(4, "OPEN");
        closed.store(chunk(1, "kb_a", 100, "text", 1f, 0f, 0f, 0f));
        open.batchStore(sixChunks());
        closed.close();
        assertEquals(Collections.singletonList(1L), ids(open.doSearch(query(1, 100f, Arrays.asList("kb_a", "kb_b"), 1f, 0f, 0f, 0f))));
    }

    @Test
    void missingSettingsFail() {
        // Each setting is removed in turn, and the error must list all three names whichever one
        // is missing; the value is put back in finally.
        for (String key : new String[]{"milvus.host", "milvus.user", "milvus.passwd"}) {
            String value = System.clearProperty(key);
            try {
                IllegalStateException e = assertThrows(IllegalStateException.class,
                        () -> new MilvusVectorStoreFactory().getVectorStore(4, "MISSING_" + key));
                assertTrue(e.getMessage().contains("milvus.host, milvus.user, milvus.passwd"), e.getMessage());
            } finally {
                System.setProperty(key, value);
            }
        }
    }

    @Test
    void wrongDimensionIsRefused() {
        VectorStoreService store = new MilvusVectorStoreFactory().getVectorStore(4, "DIMENSION");
        // A 3-element vector given to a dimension-4 store is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.store(chunk(1, "kb_a", 100, "text", 1f, 0f, 0f)));
    }

    @Test
    void failedBatchComesBackAmongTheFailed() {
        VectorStoreService store = new MilvusVectorStoreFactory().getVectorStore(4, "FAILING");
        // Storing one chunk first creates kb_a's collection, so the dimension-5 store below has a
        // collection to drop.
        store.store(chunk(1, "kb_a", 100, "text", 1f, 0f, 0f, 0f));
        // a store of another dimension shares the collection name and drops the collection
        new MilvusVectorStoreFactory().getVectorStore(5, "FAILING").deleteAll("kb_a");

        List<VectorChunk> chunks = new ArrayList<>(sixChunks());
        Pair<List<VectorChunk>, List<VectorChunk>> stored = store.batchStore(chunks);
        assertEquals(Arrays.asList(4L, 5L, 6L), stored.getKey().stream().map(c -> c.getChunk().getId()).collect(Collectors.toList()));
        // With kb_a's collection gone, its chunks 1 to 3 land among the failed while kb_b's chunks
        // 4 to 6 are stored, each side kept in input order.
        assertEquals(Arrays.asList(1L, 2L, 3L), stored.getValue().stream().map(c -> c.getChunk().getId()).collect(Collectors.toList()));
    }
}
