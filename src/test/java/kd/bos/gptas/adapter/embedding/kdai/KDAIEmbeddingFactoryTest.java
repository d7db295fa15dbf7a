/*
 * Checks that the embedding factory builds a working service for each model name in MODELS, that
 * batch and single calls give vectors of the expected length and agree with each other, and that
 * bad model names or bad service replies raise EmbeddingException with the expected code or
 * message. Host.start runs once before all tests. Tests that change the stub's model mapping
 * through AiccService.addService restore it in a finally block, so later tests see the default
 * mapping.
 */
package kd.bos.gptas.adapter.embedding.kdai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.ai.AiccService;

class KDAIEmbeddingFactoryTest {

    /**
     * Each row pairs a model name with the vector length expected for it; the second value goes
     * through Integer.parseInt, so it must stay a plain decimal string.
     */
    private static final String[][] MODELS = {
            {"AZURE_EMBEDDING_ADA_002", "1536"}, {"BAIDU_EMBEDDING_V1", "384"},
            {"BAIDU_EMBEDDING_BGE_LARGE_ZH", "1024"}, {"BAIDU_EMBEDDING_TAO_8K", "1024"},
            {"KINGDEE_EMBEDDING", "768"}, {"KINGDEE_EMBEDDING_NEW", "1024"},
            {"DOUBAO_EMBEDDING", "2560"}, {"DOUBAO_EMBEDDING_LARGE", "2048"}};

    @BeforeAll
    static void host() {
        Host.start();
    }

    @Test
    void embedsWithEachModelInCluster() {
        embedWithEachModel();
    }

    @Test
    void embedsWithEachModelOverOpenApi() {
        // Runs the same checks with gpt.local.enable set to true; the finally block clears it so
        // tests that run later see it unset.
        System.setProperty("gpt.local.enable", "true");
        try {
            embedWithEachModel();
        } finally {
            System.clearProperty("gpt.local.enable");
        }
    }

    /**
     * Both texts go in one batch, so each model must return exactly two vectors, one per text and
     * in the same order, for the later checks on index 0 and 1 to be meaningful.
     */
    private void embedWithEachModel() {
        List<String> texts = Arrays.asList("向量数据库保存知识切片", "the invoice was paid");
        for (String[] model : MODELS) {
            // A new factory is built for every row; the model name in model[0] alone selects the
            // service under test.
            EmbeddingService service = new KDAIEmbeddingFactory().getEmbeddingService(0, model[0]);
            List<EmbeddingVector> vectors = service.batchEmbed(texts);
            assertEquals(2, vectors.size(), model[0]);
            for (EmbeddingVector vector : vectors) {
                assertEquals(Integer.parseInt(model[1]), vector.getVector().size(), model[0]);
                assertEquals(model[0], vector.getModel());
                // each element is read as a Float, as the vector stores do
                float first = vector.getVector().get(0);
                assertTrue(Float.isFinite(first));
            }
            // List equality compares element by element, so two different texts must not give the
            // same vector.
            assertNotEquals(vectors.get(0).getVector(), vectors.get(1).getVector(), model[0]);
            // A single embed of the first text must equal the first vector of the batch, tying
            // embed and batchEmbed to the same result.
            assertEquals(vectors.get(0).getVector(), service.embed(texts.get(0)).getVector(), model[0]);
        }
    }

    @Test
    void unknownModelIsRefused() {
        // The refusal comes from getEmbeddingService itself, before any text is embedded.
        EmbeddingException e = assertThrows(EmbeddingException.class,
                () -> new KDAIEmbeddingFactory().getEmbeddingService(8, "NO_SUCH_MODEL"));
        assertEquals(GptasErrorCode.EMBEDDING_MODEL_ERROR, e.getErrorCode());
    }

    @Test
    void serviceErrorCarriesItsMessage() {
        // Points the stub's service for this model at an unknown type; the error then surfaces on
        // embed rather than on getEmbeddingService, and its message must carry the stub's value.
        AiccService.addService("KINGDEE_EMBEDDING", "NO_SUCH_MODEL_TYPE");
        try {
            EmbeddingException e = assertThrows(EmbeddingException.class,
                    () -> new KDAIEmbeddingFactory().getEmbeddingService(768, "KINGDEE_EMBEDDING").embed("text"));
            assertEquals(GptasErrorCode.EMBEDDING_SERVICE_ERROR, e.getErrorCode());
            assertTrue(e.getMessage().contains("NO_SUCH_MODEL_TYPE"), e.getMessage());
        } finally {
            AiccService.addService("KINGDEE_EMBEDDING", "KINGDEE_EMBEDDING");
        }
    }

    @Test
    void baiduAndAzureRepliesWithoutUsageAreRefused() {
        // Each of the two models is mapped to another model's stub replies; the test expects embed
        // to refuse them with a message starting with "Invalid", and the finally block maps each
        // model back to itself.
        for (String model : new String[]{"BAIDU_EMBEDDING_V1", "AZURE_EMBEDDING_ADA_002"}) {
            AiccService.addService(model, "KINGDEE_EMBEDDING");
            try {
                EmbeddingException e = assertThrows(EmbeddingException.class,
                        () -> new KDAIEmbeddingFactory().getEmbeddingService(0, model).embed("text"));
                assertTrue(e.getMessage().startsWith("Invalid"), e.getMessage());
            } finally {
                AiccService.addService(model, model);
            }
        }
    }
}
