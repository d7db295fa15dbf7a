/*
 * Reranks chunks through the AI service proxy. rerank splits the chunk list into batches of
 * MAX_BATCH_SIZE. For each batch, getRerankResults builds a request with parseRequest, calls the
 * configured service, checks the error code and turns the body into results with parseResponse.
 * Subclasses override only parseRequest, parseResponse and the batch size, so batching,
 * validation, logging and chunk attachment are shared. Each result carries its score, the chunk's
 * index in the caller's list, the chunk itself and a 1-based rank.
 */
package kd.bos.gptas.adapter.rerank.kdai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class KDAIRerankService implements RerankService {

    private static final Log log = LogFactory.getLog(KDAIRerankService.class);

    private static final String AI_SERVICE = "ai";
    private static final String AI_MODULE = "aicc";
    private static final String AI_CLASS = "AiccService";
    private static final String AI_METHOD = "syncService";

    private static OpenApiClient openApiClient;
    /**
     * Identifies the remote service on every proxy call and in the log lines.
     */
    private final String rerankNumber;
    /**
     * Public and mutable; subclass constructors lower it, and rerank reads it on each call to
     * decide whether and how to batch.
     */
    public int MAX_BATCH_SIZE = 64;


    public KDAIRerankService(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }


    /**
     * @param search 查询
     * @param chunks 待重排的chunk列表
     */
    @Override
    public List<RerankResult> rerank(String search, List<Chunk> chunks, int topK) {
        // A null or empty list returns an empty result without any remote call.
        if (CollectionUtils.isEmpty(chunks)) {
            return new ArrayList<>(1);
        }
        // A list of exactly MAX_BATCH_SIZE chunks still goes out as a single request.
        if (chunks.size() > MAX_BATCH_SIZE) {
            List<RerankResult> list = new ArrayList<>(16);
            for (int i = 0; i < chunks.size(); i += MAX_BATCH_SIZE) {
                int end = i + MAX_BATCH_SIZE;
                if (end > chunks.size()) {
                    end = chunks.size();
                }
                // Each batch is asked for the full topK, so every batch can contribute up to topK
                // results before they are merged.
                List<RerankResult> subChunks = getRerankResults(search, chunks.subList(i, end), topK);
                for (RerankResult subChunk : subChunks) {
                    // Origin indexes come back relative to the sublist and are shifted by the
                    // batch start: with a batch size of 64, index 5 in the batch starting at 128
                    // becomes 133. The chunk was already attached inside getRerankResults, using
                    // the local index.
                    subChunk.setOriginIndex(subChunk.getOriginIndex() + i);
                }
                list.addAll(subChunks);
            }
            // rank the batches' results together and keep the topK best
            list.sort(Comparator.comparing(RerankResult::getRelevanceScore).reversed());
            // A topK of zero or less keeps every merged result.
            if (topK > 0 && list.size() > topK) {
                list = new ArrayList<>(list.subList(0, topK));
            }
            // Ranks assigned per batch are overwritten so that they run from 1 across the merged
            // list.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setRank(i + 1);
            }
            return list;
        }
        // On the single-request path, ranks are the ones set by parseResponse.
        return getRerankResults(search, chunks, topK);
    }

    private List<RerankResult> getRerankResults(String search, List<Chunk> chunks, int topK) {
        // Any blank content rejects the whole batch before the remote call. This exception is
        // raised outside the try block, so it is not wrapped in GptasException.
        Optional<Chunk> emptyChunk = chunks.stream()
                .filter(c -> StringUtils.isBlank(c.getContent()))
                .findFirst();
        if (emptyChunk.isPresent()) {
            throw new RuntimeException("chunk content mustn't be empty");
        }

        List<String> documents = chunks.stream()
                .map(Chunk::getContent)
                .collect(Collectors.toList());
        // Caps topK at the batch size: topK 10 with 3 documents sends 3. Zero or negative values
        // pass through unchanged.
        topK = Math.min(topK, documents.size());
        try {
            Map<String, Object> params = parseRequest(search, topK, documents);
            Map<String,String> context = new HashMap<>();
            // Asks the proxy for a single, non-streamed reply.
            context.put("stream","false");
            String userName = getCurrentUserName();
            log.info("User {} calling embedding service {} with params: {}",
                    userName, rerankNumber, JSON.toJSON(params));
            long startTime = System.currentTimeMillis();
            Map<String,String> result = AIServiceProxy.invokeAICCService(context, rerankNumber, SerializationUtils.toJsonString(params));
            long duration = System.currentTimeMillis() - startTime;
            log.info("Rerank completed for user {} using {} in {}ms",
                    userName, rerankNumber, duration);
            // Runs before parsing so that a service-side failure is reported with its code and
            // message rather than as a parse error.
            validateResponse(result);
            List<RerankResult> rerankResults = parseResponse(result.get("result"));
            for (RerankResult rerankResult : rerankResults) {
                // Origin indexes from parseResponse must fall within this batch's chunks; an index
                // out of range throws here and is wrapped by the catch below.
                rerankResult.setChunk(chunks.get(rerankResult.getOriginIndex()));
            }

            return rerankResults;
        } catch (Exception e) {
            // Every failure inside the try block, including GptasException from validation or
            // parsing, is logged and rethrown as a new GptasException carrying the cause's
            // message.
            log.error("Embedding failed", e);
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Rerank failed: " + e.getMessage(), e);
        }
    }

    protected Map<String,Object> parseRequest(String content, int topK, List<String> documents){
        Map<String, Object> params = new HashMap<>();
        params.put("query", content);
        params.put("documents", documents);
        params.put("top_n", topK);
        return params;
    }

    private void validateResponse(Map<String, String> result) throws EmbeddingException {
        String errorCode = result.get("errorCode");
        // Only "0" counts as success, so a missing errorCode also fails.
        if (!"0".equals(errorCode)){
            String errMessage = result.get("message");
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR,
                    String.format("Rerank service error (code: %s): %s, result: %s",
                            errorCode, errMessage,result.toString()));
        }
    }

    /**
     * 解析百度重排序API的响应
     */
    protected List<RerankResult> parseResponse(String response) {
        // Expects an object with an id and a results array of relevance_score/index pairs; a body
        // without id is rejected.
        JSONObject contentJson = JSON.parseObject(response);
        if (!contentJson.containsKey("id")) {
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Invalid Baidu rerank response: " + response);
        }
        JSONArray jsonArray = contentJson.getJSONArray("results");

        if (jsonArray == null || jsonArray.isEmpty()) {
            return new ArrayList<>(1);
        }

        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());


        for (int i = 0; i < jsonArray.size(); i++) {
            Float relevanceScore = jsonArray.getJSONObject(i).getFloat("relevance_score");
            Integer index = jsonArray.getJSONObject(i).getInteger("index");


            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(relevanceScore);
            rerankResult.setOriginIndex(index);
            // Rank follows array position, so the service's order is kept as is.
            rerankResult.setRank(i + 1);
            rerankResults.add(rerankResult);
        }

        return rerankResults;
    }

    /**
     * 获取当前用户账号信息
     */
    private String getCurrentUserName() {
        // Used only to name the caller in the log lines.
        return RequestContext.get().getUserName();
    }

}
