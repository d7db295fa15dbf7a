/*
 * Checks that the rerank factory returns the service class tied to each rerank number and that
 * results come back sorted by relevance, cut to the requested count and ranked from 1. It also
 * checks the same flow with gpt.local.enable set, the proxy's refusal of blank and unlisted
 * service names, and the errors for an unknown number and for blank chunk content. The last test
 * checks that a large list of chunks comes back whole and that the top results are chosen over all
 * of them. CHUNKS and QUERY are shared, and the expected order follows from how many query words
 * each chunk holds.
 */
package kd.bos.gptas.adapter.rerank.kdai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.rerank.kdai.service.DoubaoRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.HuaWeiRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.KDAIRerankService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.servicehelper.APIForAIServiceProxy;
import kd.bos.openapi.common.result.CustomApiResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.ai.AiccService;

class KDAIRerankFactoryTest {

    private static final String QUERY = "milvus vector search";

    @BeforeAll
    static void host() {
        Host.start();
    }

    /**
     * Ids start at 1, so a chunk's id is its position in the arguments plus one; for example, the
     * third content gets id 3.
     */
    private static List<Chunk> chunks(String... contents) {
        List<Chunk> chunks = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            Chunk chunk = new Chunk();
            chunk.setId(i + 1);
            chunk.setContent(contents[i]);
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Against "milvus vector search", chunk 3 holds all three words, chunk 2 holds two (milvus,
     * vector), chunk 4 one (search) and chunk 1 none, which is the order the tests expect.
     */
    private static final List<Chunk> CHUNKS = chunks("the invoice is paid", "milvus keeps a vector index",
            "milvus vector search finds near chunks", "search the archive");

    /**
     * Optional.get throws NoSuchElementException when the results are empty, so callers must pass
     * a non-empty list.
     */
    private static RerankResult best(List<RerankResult> results) {
        return results.stream().max(Comparator.comparing(RerankResult::getRelevanceScore)).get();
    }

    @Test
    void reranksWithEachModelType() {
        // Each case pairs a rerank number with the service class the factory must return for it.
        Object[][] cases = {{AiccService.BAIDU_RERANK_NUMBER, KDAIRerankService.class},
                {AiccService.SHENGTENG_RERANK_NUMBER, HuaWeiRerankService.class},
                {AiccService.DOUBAO_RERANK_NUMBER, DoubaoRerankService.class}};
        for (Object[] c : cases) {
            RerankService service = new KDAIRerankFactory().getRerankService((String) c[0]);
            assertInstanceOf((Class<?>) c[1], service);
            List<RerankResult> results = service.rerank(QUERY, CHUNKS, 2);
            assertEquals(2, results.size(), (String) c[0]);
            assertEquals(3, results.get(0).getChunk().getId(), (String) c[0]);
            // The best chunk must score exactly 1 and get rank 1, with the runner-up scored lower
            // and ranked 2.
            assertEquals(1f, results.get(0).getRelevanceScore(), (String) c[0]);
            assertEquals(1, results.get(0).getRank());
            assertEquals(2, results.get(1).getChunk().getId(), (String) c[0]);
            assertTrue(results.get(0).getRelevanceScore() > results.get(1).getRelevanceScore(), (String) c[0]);
            assertEquals(2, results.get(1).getRank());
        }
    }

    @Test
    void reranksOverOpenApi() {
        System.setProperty("gpt.local.enable", "true");
        try {
            RerankService service = new KDAIRerankFactory().getRerankService(AiccService.SHENGTENG_RERANK_NUMBER);
            assertInstanceOf(HuaWeiRerankService.class, service);
            // "archive search" matches both words of chunk 4, "search the archive", so id 4 must
            // come first.
            List<RerankResult> results = service.rerank("archive search", CHUNKS, 2);
            assertEquals(2, results.size());
            assertEquals(4, results.get(0).getChunk().getId());
        } finally {
            System.clearProperty("gpt.local.enable");
        }
    }

    @Test
    void proxyRefusesBlankAndUnlistedNames() {
        // A whitespace-only service name is refused with status false and error code "99" instead
        // of being dispatched.
        CustomApiResult<Object> result = new APIForAIServiceProxy().serviceProxy("aicc", " ", "getService", "x");
        assertFalse(result.isStatus());
        assertEquals("99", result.getErrorCode());

        // A call to gai's GaiPromptService through this proxy is refused the same way, with status
        // false and code "99".
        result = new APIForAIServiceProxy().serviceProxy("gai", "GaiPromptService", "syncCall", 1001L, "hello", new HashMap<>());
        assertFalse(result.isStatus());
        assertEquals("99", result.getErrorCode());
    }

    @Test
    void unknownRerankNumberIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> new KDAIRerankFactory().getRerankService("NO_SUCH"));
        // The exact message text is asserted, so changing the factory's message breaks this test.
        assertEquals("没有查询到指定服务数据", e.getMessage());
    }

    @Test
    void emptyChunkContentIsRefused() {
        RerankService service = new KDAIRerankFactory().getRerankService(AiccService.BAIDU_RERANK_NUMBER);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> service.rerank(QUERY, chunks("milvus", " "), 2));
        assertEquals("chunk content mustn't be empty", e.getMessage());
    }

    @Test
    void chunksBeyondTheBatchSizeAllComeBack() {
        // Seventy chunks all read "vector" except index 65 (id 66), which holds the full query;
        // when topN equals the list size every chunk must come back.
        String[] contents = new String[70];
        Arrays.fill(contents, "vector");
        contents[65] = "milvus vector search";
        List<Chunk> many = chunks(contents);
        RerankService service = new KDAIRerankFactory().getRerankService(AiccService.BAIDU_RERANK_NUMBER);
        List<RerankResult> results = service.rerank(QUERY, many, 70);
        assertEquals(70, results.size());
        Set<Long> ids = new HashSet<>();
        results.forEach(r -> ids.add(r.getChunk().getId()));
        // Seventy distinct ids show that no chunk was dropped or returned twice.
        assertEquals(70, ids.size());
        // Reference equality shows that results carry the caller's own Chunk objects.
        assertTrue(best(results).getChunk() == many.get(65));

        // the best of all batches, not the best of each
        List<RerankResult> top = service.rerank(QUERY, many, 2);
        assertEquals(2, top.size());
        assertTrue(top.get(0).getChunk() == many.get(65));
        // The origin index is the zero-based position in the input list (65), not the chunk id
        // (66).
        assertEquals(65, top.get(0).getOriginIndex());
        // Ranks count from 1 over the merged top results.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(top.get(0).getRank(), top.get(1).getRank()));
    }
}
