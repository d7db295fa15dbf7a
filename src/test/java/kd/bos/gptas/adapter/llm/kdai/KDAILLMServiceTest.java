/*
 * Checks the LLM service that the factory builds: blocking answers built from a prompt, streamed
 * answers whose pieces join to the same text, marker-aware streams that take out tags split across
 * pieces, and errors for an unknown prompt and a refused async call. ANSWER is the full text
 * expected for QUESTION. The blocking and the streamed calls both return it with its <think>
 * section intact, and only markerAware separates tagged content. Host.start runs once, and tests
 * that change a system property or a registered service undo the change in finally.
 */
package kd.bos.gptas.adapter.llm.kdai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.llm.exception.LLMException;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.ai.GaiPromptService;

class KDAILLMServiceTest {

    private static final String QUESTION = "What is a vector store?";
    /**
     * The <think> tags stay in the expected text because syncLLM and llm pass them through
     * unchanged.
     */
    private static final String ANSWER = "<think>The user asks: What is a vector store?</think>You asked \"What is a vector store?\". "
            + "This answer was made from the gptas-default prompt and your question.";

    /**
     * JUnit builds a new test instance per test method by default, so each test gets its own
     * service from a new factory.
     */
    private final LLMService llm = new KDAILLMFactory().getLLMService();

    @BeforeAll
    static void host() {
        Host.start();
    }

    @Test
    void syncLLMAnswersFromThePrompt() {
        assertEquals(ANSWER, llm.syncLLM(QUESTION, null));
        assertTrue(llm.syncLLM("Another question", null).contains("You asked \"Another question\""));
        assertEquals(ANSWER, AIServiceProxy.invokePromptService("gptas-default", QUESTION, "session-1"));
    }

    @Test
    void llmStreamsTheWholeAnswerInCluster() {
        assertStreamsTheAnswer();
    }

    @Test
    void llmStreamsTheWholeAnswerOverOpenApi() {
        System.setProperty("gpt.local.enable", "true");
        try {
            assertStreamsTheAnswer();
        } finally {
            System.clearProperty("gpt.local.enable");
        }
    }

    private void assertStreamsTheAnswer() {
        // The start time feeds the check below that the stream does not linger after its last
        // piece.
        long start = System.currentTimeMillis();
        MessageStream stream = llm.llm(QUESTION, Collections.singletonMap("promptNumber", "gptas-default"));
        List<String> pieces = new ArrayList<>();
        // Reads until next returns null, which the MessageStream contract uses to mark the end.
        for (String piece = stream.next(); piece != null; piece = stream.next()) {
            pieces.add(piece);
        }
        // More than one piece shows the answer arrived in parts rather than as one block.
        assertTrue(pieces.size() > 1, "pieces: " + pieces);
        assertEquals(ANSWER, String.join("", pieces));
        // The 10-second bound fails the test if the stream waits on something after the last piece
        // instead of ending at once.
        assertTrue(System.currentTimeMillis() - start < 10_000, "the stream ends when the last piece arrives");
        // After the end, further calls must keep returning null rather than throwing.
        assertNull(stream.next());
    }

    @Test
    void markerAwareTakesOutTagsSplitAcrossPieces() {
        // The opening tag is split over "<th" and "ink>plan", the closing tag over " it</thi" and
        // "nk>", and "ans<" holds a lone "<" that begins no tag. The expected results are "plan
        // it" inside the marker and "ans<wer" outside.
        Iterator<String> pieces = Arrays.asList("<th", "ink>plan", " it</thi", "nk>", "ans<", "wer").iterator();
        // The reader lambda returns null once the iterator is exhausted, which ends the source
        // stream; the close action does nothing and the third argument is the identity function.
        MessageStream source = new IterMessageStream(() -> pieces.hasNext() ? pieces.next() : null, () -> { }, s -> s);
        Marker think = new Marker("think", "<think>", "</think>");
        MarkedMessageStream stream = llm.markerAware(source, Collections.singletonList(think));
        StringBuilder inThink = new StringBuilder();
        StringBuilder outside = new StringBuilder();
        for (String piece = stream.next(); piece != null; piece = stream.next()) {
            (stream.getMarker() == think ? inThink : outside).append(piece);
        }
        assertEquals("plan it", inThink.toString());
        assertEquals("ans<wer", outside.toString());
    }

    @Test
    void unknownPromptFailsInClusterAndOverOpenApi() {
        Map<String, Object> params = Collections.singletonMap("promptNumber", "no-such-prompt");
        RuntimeException inCluster = assertThrows(RuntimeException.class, () -> llm.syncLLM(QUESTION, params));
        // Without the property the error names "prompt not exists"; with it set, the message must
        // instead contain the missing prompt number.
        assertTrue(inCluster.getMessage().contains("prompt not exists"), inCluster.getMessage());
        System.setProperty("gpt.local.enable", "true");
        try {
            RuntimeException local = assertThrows(RuntimeException.class, () -> llm.syncLLM(QUESTION, params));
            assertTrue(local.getMessage().contains("no-such-prompt"), local.getMessage());
        } finally {
            System.clearProperty("gpt.local.enable");
        }
    }

    @Test
    void refusedAsyncCallThrows() {
        // Replaces the prompt service registered under ai/gai/GaiPromptService; the finally block
        // registers a fresh GaiPromptService so other tests get normal replies again.
        DispatchServiceHelper.register("ai", "gai", "GaiPromptService", new RefusingPromptService());
        try {
            // The refusal is thrown by llm() itself, before any piece is read, with
            // SERVICE_NOT_AVAILABLE and the reply's errMsg as the message, unchanged.
            LLMException e = assertThrows(LLMException.class, () -> llm.llm(QUESTION, null));
            assertEquals(GptasErrorCode.SERVICE_NOT_AVAILABLE, e.getErrorCode());
            assertEquals("quota exceeded", e.getMessage());
        } finally {
            DispatchServiceHelper.register("ai", "gai", "GaiPromptService", new GaiPromptService());
        }
    }

    /**
     * Offers asyncCall with the prompt service's parameters, ignores them all and always replies
     * with status false and a fixed errMsg.
     */
    public static class RefusingPromptService {
        public Map<String, Object> asyncCall(Map<String, String> callBackInfo, boolean isStream, Object promptId,
                                             String input, Map<String, Object> varParams) {
            Map<String, Object> reply = new HashMap<>();
            reply.put("status", false);
            reply.put("errMsg", "quota exceeded");
            return reply;
        }
    }
}
