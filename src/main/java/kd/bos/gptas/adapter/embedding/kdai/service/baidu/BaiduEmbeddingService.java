/*
 * Embedding service for the BAIDU_EMBEDDING_V1 model. It sends all texts in one request and turns
 * the reply into vectors tagged with 384 dimensions.
 */
package kd.bos.gptas.adapter.embedding.kdai.service.baidu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.adapter.embedding.kdai.service.KDAIEmbeddingService;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class BaiduEmbeddingService extends KDAIEmbeddingService {

    public static final int DIMENSION = 384;
    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_V1";

    public BaiduEmbeddingService(int dimension) {
    }

    /**
     * Parsing needs a JSON object with a usage key. Without it, the whole raw reply goes into the
     * exception message. Each entry of the data array then becomes one vector, in order.
     */
    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        if (!contentJson.containsKey("usage")) {
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR,
                    "Invalid Baidu embedding response: " + response);
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            // The embedding value is taken as JSON text and parsed again into a list of floats.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString,
                    new TypeReference<List<Float>>() {
                    });
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            // The dimension is always recorded as 384 from the constant; the length of the parsed
            // list is not checked against it.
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

    /**
     * Returning true lets batchEmbed send the whole text list in a single proxy call.
     */
    @Override
    public boolean supportBatch() {
        return true;
    }
}
