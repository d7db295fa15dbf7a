/*
 * Runs each adapter once on two sample texts after Host.start(): embeds the texts and a question,
 * pairs each text with its vector as a chunk, stores the chunks in the Milvus store and in the VDB
 * proxy, and searches both with the same query. It then reranks the chunks against the question
 * and asks the LLM twice, once blocking and once as a stream. Chunk ids are the list position plus
 * one, so print can map each hit back to its text.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.KDAIEmbeddingFactory;
import kd.bos.gptas.adapter.llm.kdai.KDAILLMFactory;
import kd.bos.gptas.adapter.rerank.kdai.KDAIRerankFactory;
import kd.bos.gptas.adapter.vectordb.milvus.MilvusVectorStoreFactory;
import kd.bos.gptas.adapter.vectordb.vdb.VDBServiceFactory;
import kd.bos.gptas.adapter.vectordb.vdb.service.VDBServiceProxy;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import stubs.Host;
import stubs.ai.AiccService;

/**
 * The host's part (stubs.Host), then each factory once on the example's own texts.
 */
public class Example {

    private static final String MODEL = "BAIDU_EMBEDDING_V1";
    private static final int DIMENSION = 384;

    public static void main(String[] args) {
        Host.start();
        List<String> texts = Arrays.asList("Milvus stores vectors for similarity search",
                "The invoice is paid by bank transfer");
        String question = "where are vectors stored for search";

        EmbeddingService embeddings = new KDAIEmbeddingFactory().getEmbeddingService(DIMENSION, MODEL);
        List<EmbeddingVector> vectors = embeddings.batchEmbed(texts);
        List<Float> queryVector = embeddings.embed(question).getVector();
        System.out.println("embedding: " + vectors.size() + " vectors of dimension " + vectors.get(0).getVector().size());

        List<VectorChunk> vectorChunks = new ArrayList<>();
        List<Chunk> chunks = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            Chunk chunk = new Chunk();
            // The two texts get ids 1 and 2; print subtracts 1 to index texts, so ids must stay
            // position plus one.
            chunk.setId(i + 1);
            chunk.setKnowledgeId(100L);
            chunk.setGroupId(1L);
            chunk.setEntityId("kb_example");
            chunk.setContent(texts.get(i));
            VectorChunk vectorChunk = new VectorChunk();
            vectorChunk.setChunk(chunk);
            // Takes the vector at the same index as the text, so this relies on batchEmbed keeping
            // input order.
            vectorChunk.setVector(vectors.get(i).getVector());
            vectorChunks.add(vectorChunk);
            chunks.add(chunk);
        }
        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(Collections.singletonList("kb_example"));
        // Asks each store for the single best hit; the rerank below uses its own count of 2.
        query.setTopK(1);
        query.setQueryVector(queryVector);
        query.setQueryText(question);
        query.setLimitScore(10f);

        VectorStoreService milvus = new MilvusVectorStoreFactory().getVectorStore(DIMENSION, MODEL);
        milvus.batchStore(vectorChunks);
        print("milvus", milvus.doSearch(query), texts);

        // The cast is needed because setVectorStorePlugin is not part of VectorStoreService.
        VDBServiceProxy vdb = (VDBServiceProxy) new VDBServiceFactory().getVectorStore(DIMENSION, MODEL);
        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setEnableVector(true);
        // The lambda answers every entity id with the same config: vector retrieval on, full text
        // left false.
        vdb.setVectorStorePlugin(Collections.singletonList(entityId -> splitConfig));
        vdb.batchStore(vectorChunks);
        print("vdb", vdb.doSearch(query), texts);

        for (RerankResult result : new KDAIRerankFactory().getRerankService(AiccService.BAIDU_RERANK_NUMBER)
                .rerank(question, chunks, 2)) {
            System.out.println("rerank: " + result.getRank() + ". " + result.getRelevanceScore() + " " + result.getChunk().getContent());
        }

        LLMService llm = new KDAILLMFactory().getLLMService();
        System.out.println("syncLLM: " + llm.syncLLM("What is a vector store?", null));
        MessageStream stream = llm.llm("What is a vector store?", null);
        // Reads pieces until next() returns null, which marks the end of the stream.
        for (String piece = stream.next(); piece != null; piece = stream.next()) {
            System.out.println("llm piece: " + piece);
        }
        // Ends the JVM even if threads started along the way are still running.
        System.exit(0);
    }

    private static void print(String store, List<VectorResult> results, List<String> texts) {
        for (VectorResult result : results) {
            // The id is a long; the cast and minus one turn ids 1 and 2 back into indexes 0 and 1.
            System.out.println(store + ": chunk " + result.getChunk().getId() + " score " + result.getScore()
                    + " " + texts.get((int) result.getChunk().getId() - 1));
        }
    }
}
