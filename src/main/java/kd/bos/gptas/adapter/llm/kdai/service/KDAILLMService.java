/*
 * Serves model requests for the platform's LLM service interface by sending the input to a prompt
 * service, choosing a prompt number from the custom parameters or a built-in default. The
 * streaming path starts an asynchronous prompt call that names a callback service, stores the
 * returned task id in a persisted cache entry, and returns a stream that reads results back
 * through a proxy keyed by that task id. The synchronous path calls the prompt service directly
 * and returns its text, and a further path posts to the open API sync endpoint and buffers the
 * whole reply.
 */
package kd.bos.gptas.adapter.llm.kdai.service;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallback;
import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallbackProxy;
import kd.bos.gptas.adapter.llm.kdai.model.KDAILLMAsnycResponse;
import kd.bos.gptas.adapter.llm.kdai.model.KDAIOpenAPIResponse;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.cache.LLMDataCache;
import kd.bos.gptas.common.llm.marker.MarkerAwareMessageStream;
import kd.bos.gptas.common.llm.stream.BufferedMessageStream;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.config.ConfigurableItem;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class KDAILLMService implements LLMService {

    /**
     * Name of a configuration item, exposed through the ConfigurableItem annotation.
     */
    @ConfigurableItem
    public static final String GPT_LOCAL_ENABLE = "gpt.local.enable";
    /**
     * Prompt number used whenever customParams is null or holds no promptNumber entry.
     */
    public static final String LOCAL_PROMPTNUMBER = "gptas-default";
    private static Log logger = LogFactory.getLog(KDAILLMService.class);
    /**
     * Built once when the class loads, from the named properties file, and shared by all
     * instances; only the open API path uses it.
     */
    private static OpenApiClient openApiClient = OpenApiClient.builder().configFile("openapi-baseline.properties").build();
    private static final String AI_PARAM_CLOUDID = "ai";
    private static final String AI_PARAM_APPID = "gai";
    private static final String AI_PARAM_SERVICENAME = "GaiPromptService";
    private static final String AI_PARAM_METHODNAME = "asyncCall";

    @Override
    public MessageStream llm(String input, Map<String, Object> customParams) {
        return getMessageOfDispatchService(input, customParams);
    }

    @Override
    public MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers) {
        return new MarkerAwareMessageStream(messageStream, markers);
    }

    @Override
    public String syncLLM(String input, Map<String, Object> customParams) {
        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");
        if (promptNumber == null) {
            promptNumber = LOCAL_PROMPTNUMBER;
        }
        // Any object type is accepted as the prompt number and turned into text with
        // String.valueOf, so an Integer 12 becomes "12".
        return AIServiceProxy.invokePromptService(String.valueOf(promptNumber), input);
    }

    private MessageStream getMessageOfDispatchService(String input, Map<String, Object> customParams) {
        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");
        if (promptNumber == null) {
            promptNumber = LOCAL_PROMPTNUMBER;
        }
        // The call carries the callback description, a true flag, the prompt number, the input and
        // an empty parameter map.
        Map<String, Object> invokeResult = AIServiceProxy.invokePromptServiceAsync(buildCallBackInfo(), true, String.valueOf(promptNumber), input, new HashMap<>(1));
        // A null result fails at once with NullPointerException; a result whose status is not true
        // makes convert throw LLMException, so nothing is cached for a refused call.
        KDAILLMAsnycResponse llmAsyncResponse = KDAILLMAsnycResponse.convert(Objects.requireNonNull(invokeResult));
        // The cache entry gets a freshly generated id and is persisted, then persisted again once
        // the task id is set on it.
        LLMDataCache llmDataCache = new LLMDataCache(ID.genStringId()).persist();
        llmDataCache.setTaskId(llmAsyncResponse.getTaskId()).persist();

        // Identity mapping: each message reaches the caller unchanged.
        Function<String, String> resultConsumer = msg -> {
            return msg;
        };
        // results arrive asynchronously through the callback and are read back by task id
        KDAILLMCallbackProxy lineReader = new KDAILLMCallbackProxy(llmAsyncResponse.getTaskId());
        // The same proxy is passed as both of the first two arguments, so one object tied to the
        // task id backs how the stream reads its results.
        return new IterMessageStream(lineReader, lineReader, resultConsumer);
    }

    /**
     * Describes where the asynchronous service should deliver results: cloud and app bos, the
     * service named after KDAILLMCallback's simple class name, and its callBack method.
     */
    private Map<String, String> buildCallBackInfo() {
        Map<String, String> callBackInfo = new HashMap<>();
        callBackInfo.put("cloudId", "bos");
        callBackInfo.put("appId", "bos");
        callBackInfo.put("serviceName", KDAILLMCallback.class.getSimpleName());
        callBackInfo.put("methodName", "callBack");
        return callBackInfo;
    }

    private MessageStream getMessageOfOpenApi(String input, Map<String, Object> customParams) {
        // Unlike the other paths, a missing prompt number is passed on as null here and only
        // replaced by the default in buildOpenApiRequest.
        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");
        JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", buildOpenApiRequest(input, promptNumber == null ? null : promptNumber.toString()));
        // A reply whose errCode is not "0" or whose status is false surfaces as OpenApiException
        // from convert.
        KDAIOpenAPIResponse aiResponse = KDAIOpenAPIResponse.convert(jsonObject);
        // The full model text arrives in one reply and is handed to a buffered stream instead of
        // being read through callbacks.
        return new BufferedMessageStream(aiResponse.getData().getLlmValue());
    }

    private String buildOpenApiRequest(String input, String promptNumber) {
        // With input hi and no prompt number, the body holds stream false, promptNumber
        // gptas-default, an empty varParams object and input hi, with keys in no fixed order since
        // a HashMap backs it.
        Map<String, Object> ret = new HashMap<>();
        ret.put("stream", Boolean.FALSE);
        ret.put("promptNumber", promptNumber == null ? LOCAL_PROMPTNUMBER : promptNumber);
        ret.put("varParams", new HashMap<>(1));
        ret.put("input", input);
        return JSON.toJSONString(ret);
    }

}
