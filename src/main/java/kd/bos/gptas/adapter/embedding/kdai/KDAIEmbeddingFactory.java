/*
 * Maps a model name to a new embedding service for that model, passing the requested dimension to
 * its constructor. Each call builds a fresh instance, so no service object is shared between
 * calls. Any name not listed in the switch is rejected with an EmbeddingException carrying the
 * model error code.
 */
package kd.bos.gptas.adapter.embedding.kdai;

import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduBgeLargeZhEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.baidu.BaiduTao8KEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.doubao.DouBaoLargeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdee.KingdeeEmbeddingService;
import kd.bos.gptas.adapter.embedding.kdai.service.kingdeenew.KingdeeEmbedingNewService;
import kd.bos.gptas.adapter.embedding.kdai.service.openai.OpenAIEmbeddingService;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public class KDAIEmbeddingFactory implements EmbeddingFactory {

    /**
     * 获取 EmbeddingService 实例
     *
     * @param dimension 向量维度
     * @param modelName 模型名称
     * @return EmbeddingService
     */
    public EmbeddingService getEmbeddingService(int dimension, String modelName) {
        EmbeddingService embeddingService;
        // Switching on a String compares with equals, so names must match exactly, including case.
        // A null modelName makes the switch itself throw NullPointerException before any case is
        // tried.
        switch (modelName) {
            case "AZURE_EMBEDDING_ADA_002":
                // The AZURE_EMBEDDING_ADA_002 name is served by the OpenAI service class. The
                // Baidu cases use names equal to each service's MODEL_TYPE constant.
                embeddingService = new OpenAIEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_V1":
                embeddingService = new BaiduEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_BGE_LARGE_ZH":
                embeddingService = new BaiduBgeLargeZhEmbeddingService(dimension);
                break;
            case "BAIDU_EMBEDDING_TAO_8K":
                embeddingService = new BaiduTao8KEmbeddingService(dimension);
                break;
            case "KINGDEE_EMBEDDING":
                embeddingService = new KingdeeEmbeddingService(dimension);
                break;
            case "KINGDEE_EMBEDDING_NEW":
                embeddingService = new KingdeeEmbedingNewService(dimension);
                break;
            case "DOUBAO_EMBEDDING":
                embeddingService = new DouBaoEmbeddingService(dimension);
                break;
            case "DOUBAO_EMBEDDING_LARGE":
                embeddingService = new DouBaoLargeEmbeddingService(dimension);
                break;
            default:
                // The unknown name is put in the message so a misconfigured model can be traced
                // from the error alone.
                throw new EmbeddingException(GptasErrorCode.EMBEDDING_MODEL_ERROR, "Unsupported embedding type: " + modelName);
        }
        return embeddingService;
    }
}
