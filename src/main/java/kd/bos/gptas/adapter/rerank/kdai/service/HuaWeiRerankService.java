/*
 * Reuses the shared rerank flow for a backend that takes the documents under "texts" and answers
 * with a bare JSON array of score/index objects. The constructor lowers the batch size, so rerank
 * splits larger chunk lists into more requests. Ordering and top_n filtering are left to the
 * backend; this class only numbers the results in the order they arrive.
 */
package kd.bos.gptas.adapter.rerank.kdai.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.rerank.RerankResult;

public class HuaWeiRerankService extends KDAIRerankService {
    public HuaWeiRerankService(String rerankNumber) {
        super(rerankNumber);
        // With a batch size of 32, a list of 70 chunks is sent as batches of 32, 32 and 6.
        this.MAX_BATCH_SIZE = 32;
    }

    @Override
    protected Map<String,Object> parseRequest(String content, int topK, List<String> documents){
        Map<String, Object> params = new HashMap<>();
        params.put("query", content);
        params.put("texts", documents);
        params.put("top_n", topK);
        return params;
    }

    protected List<RerankResult> parseResponse(String response) {
        // The body is a top-level array, and there is no id check as in the base parser; a null or
        // empty array yields an empty list.
        JSONArray jsonArray = JSONArray.parseArray(response);

        if (jsonArray == null || jsonArray.isEmpty()) {
            return new ArrayList<>(1);
        }

        List<RerankResult> rerankResults = new ArrayList<>(jsonArray.size());


        for (int i = 0; i < jsonArray.size(); i++) {
            Float relevanceScore = jsonArray.getJSONObject(i).getFloat("score");
            Integer index = jsonArray.getJSONObject(i).getInteger("index");


            RerankResult rerankResult = new RerankResult();
            rerankResult.setRelevanceScore(relevanceScore);
            rerankResult.setOriginIndex(index);
            // Rank follows the position in the array, so the backend's order is kept as is.
            rerankResult.setRank(i + 1);
            rerankResults.add(rerankResult);
        }

        return rerankResults;
    }
}
