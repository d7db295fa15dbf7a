package stubs.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduBgeLargeZhEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduTao8KEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoLargeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdee.KingdeeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdeenew.KingdeeEmbedingNewService;
import kd.bos.gptas.adapter.embedding.kdai.service.openai.OpenAIEmbeddingService;
import kd.bos.id.ID;
import stubs.Terms;

/**
 * Stand-in for the Kingdee AI platform's AiccService (cloud "ai", app "aicc"): a table maps service
 * numbers to model types; embeddings are computed from the text (hashed character n-grams, normalised)
 * in the model's own dimension, rerank scores are the share of the query's terms found in each document.
 * Replies come in the shape of each model's own API.
 */
public class AiccService {

    public static final String BAIDU_RERANK_NUMBER = "RERANK_BAIDU";
    public static final String SHENGTENG_RERANK_NUMBER = "RERANK_SHENGTENG";
    public static final String DOUBAO_RERANK_NUMBER = "RERANK_DOUBAO";

    private static final Map<String, Integer> EMBEDDING_DIMENSIONS = new HashMap<>();
    private static final Map<String, String> MODEL_BY_NUMBER = new ConcurrentHashMap<>();

    static {
        EMBEDDING_DIMENSIONS.put(OpenAIEmbeddingService.MODEL_TYPE, OpenAIEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(BaiduEmbeddingService.MODEL_TYPE, BaiduEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(BaiduBgeLargeZhEmbeddingService.MODEL_TYPE, BaiduBgeLargeZhEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(BaiduTao8KEmbeddingService.MODEL_TYPE, BaiduTao8KEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(KingdeeEmbeddingService.MODEL_TYPE, KingdeeEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(KingdeeEmbedingNewService.MODEL_TYPE, new KingdeeEmbedingNewService(0).dimension());
        EMBEDDING_DIMENSIONS.put(DouBaoEmbeddingService.MODEL_TYPE, DouBaoEmbeddingService.DIMENSION);
        EMBEDDING_DIMENSIONS.put(DouBaoLargeEmbeddingService.MODEL_TYPE, DouBaoLargeEmbeddingService.DIMENSION);
        for (String modelType : EMBEDDING_DIMENSIONS.keySet()) {
            MODEL_BY_NUMBER.put(modelType, modelType);
        }
        MODEL_BY_NUMBER.put(BAIDU_RERANK_NUMBER, "BAIDU_RERANK");
        MODEL_BY_NUMBER.put(SHENGTENG_RERANK_NUMBER, "SHENGTENG_RERANK");
        MODEL_BY_NUMBER.put(DOUBAO_RERANK_NUMBER, "DOUBAO_RERANK");
    }

    /**
     * Adds a row to the table of service numbers.
     */
    public static void addService(String serviceNumber, String modelType) {
        MODEL_BY_NUMBER.put(serviceNumber, modelType);
    }

    /**
     * @return {"llm": model type}, or null for an unknown number
     */
    public Map<String, Object> getService(String serviceNumber) {
        String modelType = MODEL_BY_NUMBER.get(serviceNumber);
        return modelType == null ? null : Collections.singletonMap("llm", modelType);
    }

    /**
     * @return {errorCode, message, result}: errorCode "0" and the model's reply as JSON text in result
     */
    public Map<String, String> syncService(Map<String, String> context, String serviceNumber, String paramJson) {
        Map<String, String> reply = new HashMap<>(4);
        String modelType = MODEL_BY_NUMBER.get(serviceNumber);
        try {
            Object result;
            if (modelType == null) {
                throw new IllegalArgumentException("service not found: " + serviceNumber);
            } else if (EMBEDDING_DIMENSIONS.containsKey(modelType)) {
                result = embeddings(modelType, JSON.parseObject(paramJson).getJSONArray("input"));
            } else {
                result = rerank(modelType, JSON.parseObject(paramJson));
            }
            reply.put("errorCode", "0");
            reply.put("message", "success");
            reply.put("result", JSON.toJSONString(result));
        } catch (RuntimeException e) {
            reply.put("errorCode", "500");
            reply.put("message", e.getMessage());
        }
        return reply;
    }

    private Object embeddings(String modelType, JSONArray input) {
        List<Map<String, Object>> data = new ArrayList<>(input.size());
        int tokens = 0;
        for (int i = 0; i < input.size(); i++) {
            String text = input.getString(i);
            // Usage here counts characters of each input string, whereas the Baidu and OpenAI
            // embedding APIs count tokens from their tokenizers, so prompt_tokens equals
            // total_tokens equals the summed string lengths.
            tokens += text.length();
            Map<String, Object> item = new HashMap<>(4);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", embed(text, EMBEDDING_DIMENSIONS.get(modelType)));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("data", data);
        // Only model types beginning with BAIDU or AZURE get id, object and usage. Any other model
        // type's reply carries just data, unlike OpenAI's embeddings API, which also returns
        // object, model and usage.
        if (modelType.startsWith("BAIDU") || modelType.startsWith("AZURE")) {
            Map<String, Object> usage = new HashMap<>(4);
            usage.put("prompt_tokens", tokens);
            usage.put("total_tokens", tokens);
            result.put("id", "as-" + ID.genStringId());
            result.put("object", "embedding_list");
            result.put("usage", usage);
        }
        return result;
    }

    /**
     * Hashes the character 1-, 2- and 3-grams of the text into a normalised vector.
     */
    static float[] embed(String text, int dimension) {
        double[] sums = new double[dimension];
        String lower = text.toLowerCase();
        for (int n = 1; n <= 3; n++) {
            for (int i = 0; i + n <= lower.length(); i++) {
                int hash = lower.substring(i, i + n).hashCode() * 31 + n;
                int index = Math.floorMod(hash, dimension);
                sums[index] += ((hash >>> 16) & 1) == 0 ? 1 : -1;
            }
        }
        double norm = 0;
        for (double v : sums) {
            norm += v * v;
        }
        norm = norm == 0 ? 1 : Math.sqrt(norm);
        float[] vector = new float[dimension];
        for (int i = 0; i < dimension; i++) {
            vector[i] = (float) (sums[i] / norm);
        }
        return vector;
    }

    private Object rerank(String modelType, JSONObject params) {
        if ("DOUBAO_RERANK".equals(modelType)) {
            JSONArray datas = params.getJSONArray("datas");
            List<Float> scores = new ArrayList<>(datas.size());
            for (int i = 0; i < datas.size(); i++) {
                scores.add(Terms.share(datas.getJSONObject(i).getString("query"), datas.getJSONObject(i).getString("content")));
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("request_id", ID.genStringId());
            result.put("data", Collections.singletonMap("scores", scores));
            return result;
        }
        boolean baidu = "BAIDU_RERANK".equals(modelType);
        if (!baidu && !"SHENGTENG_RERANK".equals(modelType)) {
            throw new IllegalArgumentException("unsupported model type: " + modelType);
        }
        String query = params.getString("query");
        JSONArray documents = params.getJSONArray(baidu ? "documents" : "texts");
        List<Map<String, Object>> results = new ArrayList<>(documents.size());
        for (int i = 0; i < documents.size(); i++) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("index", i);
            item.put(baidu ? "relevance_score" : "score", Terms.share(query, documents.getString(i)));
            if (baidu) {
                item.put("document", documents.getString(i));
            }
            results.add(item);
        }
        String scoreKey = baidu ? "relevance_score" : "score";
        results.sort((a, b) -> Float.compare((Float) b.get(scoreKey), (Float) a.get(scoreKey)));
        List<Map<String, Object>> top = results.subList(0, Math.min(params.getIntValue("top_n"), results.size()));
        if (!baidu) {
            return top;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("id", "as-" + ID.genStringId());
        result.put("results", top);
        return result;
    }
}
