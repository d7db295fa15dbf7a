/*
 * Base class for embedding models reached through the AI service proxy. Subclasses name the model
 * with getModelType, choose through supportBatch whether a batch goes out in one call, and turn
 * the raw result text into vectors in parseResponse. Every public path ends in embeds, which sends
 * the texts as the input list, checks the errorCode in the reply and hands the result string to
 * the subclass parser. Failures leave as EmbeddingException, either raised here or by the parser,
 * or wrapped from any other exception.
 */
package kd.bos.gptas.adapter.embedding.kdai.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * KDAI转调用抽象服务
 */
public abstract class KDAIEmbeddingService implements EmbeddingService {

    private static final Log log = LogFactory.getLog(KDAIEmbeddingService.class);

    @Override
    public EmbeddingVector embed(String text) throws EmbeddingException {
        List<EmbeddingVector> vectors = embeds(Collections.singletonList(text));
        // Returns null rather than throwing when the parser yields no vector for the single text.
        return vectors.isEmpty() ? null : vectors.get(0);
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException {
        // With batch support the whole list goes out in one request; otherwise each text is sent
        // separately.
        return supportBatch() ?
                embeds(texts) :
                foreachEmbed(texts);
    }

    private List<EmbeddingVector> foreachEmbed(List<String> texts) {
        List<EmbeddingVector> embeddingVectors = new ArrayList<>(texts.size());
        for (String text : texts) {
            List<EmbeddingVector> embeddingVector = embeds(Collections.singletonList(text));
            // A text whose call yields no vector is skipped, so the result can be shorter than the
            // input. For three texts where the second returns nothing, two vectors come back and
            // their positions no longer line up with the inputs.
            if (CollectionUtils.isNotEmpty(embeddingVector)) {
                embeddingVectors.add(embeddingVector.get(0));
            }
        }
        return embeddingVectors;
    }

    private List<EmbeddingVector> embeds(List<String> texts) {
        try {
            // 构建请求参数
            Map<String, Object> params = new HashMap<>();
            params.put("input", texts);

            // 构建调用上下文
            Map<String, String> context = new HashMap<>();
            context.put("stream", "false");

            // 获取当前用户信息
            String userName = getCurrentUserName();
            log.debug("User {} calling embedding service {} with params: {}",
                    userName, getModelType(), JSON.toJSON(params));

            // 调用KDAI服务
            long startTime = System.currentTimeMillis();
            Map<String, String> result = AIServiceProxy.invokeAICCService(context, getModelType(),
                    SerializationUtils.toJsonString(params));
            long duration = System.currentTimeMillis() - startTime;
            log.debug("Embedding completed for user {} using {} in {}ms",
                    userName, getModelType(), duration);

            // 检查错误, 0表示成功
            validateResponse(result);

            // 解析响应
            return parseResponse(result.get("result"));
        } catch (EmbeddingException e) {
            // An EmbeddingException from validation or parsing is rethrown unchanged so it keeps
            // its own error code. Only other exceptions are logged and wrapped as EMBEDDING_ERROR.
            throw e;
        } catch (Exception e) {
            log.error("Embedding failed", e);
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_ERROR, "Embedding failed: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the value stored under the result key once validation has passed. embed and
     * foreachEmbed take only the first element of what this returns.
     */
    protected abstract List<EmbeddingVector> parseResponse(String response) throws EmbeddingException;

    /**
     * 验证KDAI响应
     */
    private void validateResponse(Map<String, String> result) throws EmbeddingException {
        String errorCode = result.get("errorCode");
        // A missing errorCode counts as failure too, because the comparison is against the literal
        // string 0.
        if (!"0".equals(errorCode)) {
            String errMessage = result.get("message");
            throw new EmbeddingException(GptasErrorCode.EMBEDDING_SERVICE_ERROR,
                    String.format("Embedding service error (code: %s): %s", errorCode, errMessage));
        }
    }

    /**
     * 获取当前操作用户
     */
    private String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }
}
