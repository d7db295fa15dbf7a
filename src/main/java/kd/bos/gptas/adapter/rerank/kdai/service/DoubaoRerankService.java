/*
 * Adapts the shared rerank flow to a backend that takes one query/content pair per document and
 * returns a flat list of scores in request order. parseRequest stores topK in an instance field
 * and parseResponse reads it later, so parseRequest must run first on the same instance; the base
 * getRerankResults calls them in that order. Sorting and the topK cut are done here rather than by
 * the backend.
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

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class DoubaoRerankService  extends KDAIRerankService{

    /**
     * Written by parseRequest and read by parseResponse; a value of 0 means keep every score.
     */
    private int topK;
    public  DoubaoRerankService(String rerankNumber) {
        super(rerankNumber);
    }

    @Override
    protected Map<String, Object> parseRequest(String question, int topK, List<String> documents){
        Map<String, Object> map = new HashMap<>(16);
        List<Map<String,String>> list = new ArrayList<>(16);
        this.topK = topK;
        for (String document : documents) {
            Map<String,String> data = new HashMap<>(16);
            data.put("query",question);
            data.put("content",document);
            list.add(data);
        }
        map.put("datas", list);
        return map;
    }

    protected List<RerankResult> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // A body without request_id is rejected instead of parsed.
        if (!contentJson.containsKey("request_id")) {
            throw new GptasException(GptasErrorCode.UNKNOWN_ERROR, "Invalid doubao rerank response: " + response);
        }
        // Scores sit under data.scores, one per document, in the order the documents were sent.
        JSONArray jsonArray = contentJson.getJSONObject("data").getJSONArray("scores");

        if (jsonArray == null || jsonArray.isEmpty()) {
            return new ArrayList<>(1);
        }
        // The base class caps topK at the batch size, so 0 here only comes from a caller asking
        // for 0, which is read as "keep all".
        if (topK == 0){
            topK = jsonArray.size();
        }
        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());


        for (int i = 0; i < jsonArray.size(); i++) {
            Float relevanceScore = jsonArray.getFloat(i);


            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(relevanceScore);
            // The score's position is the document's index in the request, which the base class
            // uses to attach the chunk.
            rerankResult.setOriginIndex(i);
            rerankResults.add(rerankResult);
        }
        // With scores [0.2, 0.9, 0.5] and topK 2, sorting gives indexes 1, 2, 0; index 1 gets rank
        // 1, index 2 gets rank 2, and index 0 is dropped.
        rerankResults.sort(Comparator.comparing(RerankResult::getRelevanceScore).reversed());
        List<RerankResult> topResults = new ArrayList<>(rerankResults.size());
        for (int i = 0; i < rerankResults.size() && i < topK; i++) {
            rerankResults.get(i).setRank(i + 1);
            topResults.add(rerankResults.get(i));
        }

        return topResults;
    }
}
