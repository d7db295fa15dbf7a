/*
 * Maps a Kingdee embedding reply onto EmbeddingVector objects. It walks the data array in order,
 * parses each embedding field into floats, and tags each vector with KINGDEE_EMBEDDING and a fixed
 * dimension of 768. supportBatch reports false.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

/**
 * KDAI嵌入模型服务实现
 */
public class KingdeeEmbeddingService extends KDAIEmbeddingService {
    
    /**
     * Returned by dimension() and stamped on each vector regardless of how many floats were
     * parsed.
     */
    public static final int DIMENSION = 768;
    public static final String MODEL_TYPE = "KINGDEE_EMBEDDING";

    public KingdeeEmbeddingService(int dimension) {

    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {

        JSONObject contentJson = JSON.parseObject(response);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());

        // 1. 从响应中获取嵌入向量
        for (int i = 0; i < jsonArray.size(); i++) {
            // A data item without an embedding field gives null here, and parsing null text yields
            // no float list.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {});

            // 2. 返回向量
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            vector.setDimension(DIMENSION);
            vectors.add(vector);
        }

        return vectors;
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    public int dimension() {
        return DIMENSION;
    }

    @Override
    public boolean supportBatch() {
        return false;
    }
}
