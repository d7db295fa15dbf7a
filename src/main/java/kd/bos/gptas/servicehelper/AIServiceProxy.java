/*
 * Routes calls to AI prompt and AICC services in one of two ways, chosen on each call. When the
 * system property gpt.local.enable is "true", calls go out as HTTP requests to the OpenAPI through
 * one shared client configured from openapi.properties; otherwise they go through the platform's
 * cross-service dispatcher. Each enum constant pairs an app, service and method with a local
 * implementation, and invoke picks the path. The public static methods wrap those constants,
 * unpack the returned maps and turn a failed prompt call into a RuntimeException. In local mode
 * the async prompt call is imitated by one sync request on a pool thread, whose answer is sent
 * back in slices to a callback service the caller names.
 */
package kd.bos.gptas.servicehelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.adapter.llm.kdai.model.KDAIOpenAPIResponse;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AIServiceProxy {
    private static final Log logger = LogFactory.getLog(AIServiceProxy.class);
    /**
     * Built once when the class loads and shared by every local-mode request, both in the enum
     * constants and in invokeAICCServiceMethod.
     */
    private static final OpenApiClient openApiClient = OpenApiClient.builder().configFile("openapi.properties").build();


    /**
     * Constants supply invokeLocal and may override invokeService to rewrite arguments before
     * dispatch; callers go through invoke only.
     */
    private enum AIServiceProxyEnum {

        /**
         * 本地模式下通过 OpenAPI 调用 PromptService 的 syncCall 接口
         */
        PromptService_Sync("gai", "GaiPromptService", "syncCall") {
            // Service mode only: the first argument arrives as a prompt number and is replaced in
            // place by the id of the first matching gai_prompt record from the cache, so the
            // caller's array is changed. If no record matches, this throws. Local mode skips this
            // step and sends the number itself.
            protected Object invokeService(Object... params) {
                Object number = params[0];
                QFilter[] qFilters = {
                        new QFilter("number", "=", number)
                };
                Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
                Optional<DynamicObject> first = prompt.values().stream().findFirst();
                if (first.isPresent()) {
                    params[0] = first.get().get("id");
                } else {
                    throw new RuntimeException("prompt not exists. number:=" + number);
                }
                return super.invokeService(params);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Object invokeLocal(Object... params) {
                Object number = params[0];
                String input = (String) params[1];
                Map<String, String> varParams = new HashMap<>(16);
                if (params.length >= 3) {
                    varParams = (Map<String, String>) params[2];
                }

                // 本地
                Map<String, Object> apiParams = new HashMap<>(16);
                apiParams.put("stream", Boolean.FALSE);
                apiParams.put("promptNumber", number);
                apiParams.put("input", input);
                apiParams.put("varParams", varParams);
                JsonObject result = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", SerializationUtils.toJsonString(apiParams));
                String errCode = result.get("errCode").getAsString();
                boolean status = result.get("status").getAsBoolean();

                Map<String, Object> resp = new HashMap<>(4);
                // Success needs both errCode "0" and status true; any other combination goes to
                // the error branch.
                if (errCode.equals("0") && status) {
                    resp.put("errCode", "0");
                    resp.put("errMsg", "");
                    resp.put("status", Boolean.TRUE);
                    Map<String, String> data = new HashMap<>(16);
                    data.put("llmValue", result.getAsJsonObject("data").get("llmValue").getAsString());
                    resp.put("data", data);
                } else {
                    resp.put("errCode", errCode);
                    // The error text is read from errMsg, or from message when errMsg is missing.
                    JsonElement msg = result.get("errMsg") == null ? result.get("message") : result.get("errMsg");
                    resp.put("errMsg", msg.getAsString());
                    resp.put("status", Boolean.FALSE);
                }
                return resp;
            }
        },

        /**
         * 本地模式下通过 OpenAPI 同步调用并分段回调，模拟 asyncCall
         */
        PromptService_Async("gai", "GaiPromptService", "asyncCall") {

            // Does the same number-to-id lookup as the sync constant, but here the prompt number
            // sits at index 2, after the callback info and the stream flag.
            protected Object invokeService(Object... params) {
                Object number = params[2];
                QFilter[] qFilters = {
                        new QFilter("number", "=", number)
                };
                Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
                Optional<DynamicObject> first = prompt.values().stream().findFirst();
                if (first.isPresent()) {
                    params[2] = first.get().get("id");
                } else {
                    throw new RuntimeException("prompt not exists. number:=" + number);
                }
                return super.invokeService(params);
            }

            // Returns at once with a newly generated task id while a pool thread does the work, so
            // the caller's callback may run after this method has returned. The arguments are, in
            // order: callback info map, stream flag, prompt number, input and var params.
            protected Object invokeLocal(Object... params) {

                Map<String, String> callBackInfo = (Map<String, String>) params[0];
                String taskId = ID.genStringId();
                String cloudId = callBackInfo.get("cloudId");
                String appId = callBackInfo.get("appId");
                String method = callBackInfo.get("methodName");
                String serviceName = callBackInfo.get("serviceName");
                Map<String, Object> response = new HashMap<>(16);

                ThreadPools.executeOnce("GaiPromptServiceFake.asyncCall", () -> {
                    // A null prompt number falls back to gptas-default.
                    String promptNumber = params[2] == null ? "gptas-default" : (String) params[2];
                    Map<String, Object> apiParams = new HashMap<>(16);
                    apiParams.put("stream", Boolean.FALSE);
                    apiParams.put("promptNumber", promptNumber);
                    apiParams.put("input", params[3]);
                    apiParams.put("varParams", params.length > 4 ? params[4] : new HashMap<>());

                    JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", SerializationUtils.toJsonString(apiParams));
                    KDAIOpenAPIResponse aiResponse = KDAIOpenAPIResponse.convert(jsonObject);
                    String llmValue = aiResponse.getData().getLlmValue();
                    logger.info("local api async, result: {}", llmValue);
                    // Splits the answer into about twenty slices. For a 45-character answer, step
                    // is 45/20+1 = 3, so fifteen slices start at 0, 3, …, 42 and the last one ends
                    // at 45 with isEnd true.
                    int step = llmValue.length() / 20 + 1;
                    // The i == 0 clause makes an empty answer still send one callback: step is 1,
                    // the slice is empty, and isEnd is true because 0 equals the length.
                    for (int i = 0; i < llmValue.length() || i == 0; i += step) {
                        Map<String, Object> dataMap = new HashMap<>(16);
                        dataMap.put("taskId", taskId);
                        dataMap.put("errMsg", "");
                        int to = i + step;
                        if (to > llmValue.length()) {
                            to = llmValue.length();
                        }
                        dataMap.put("llmValue", llmValue.substring(i, to));
                        dataMap.put("isEnd", to == llmValue.length());
                        dataMap.put("status", true);
                        // The same response map is reused, so each callback receives it with data
                        // replaced by the current slice.
                        response.put("data", dataMap);
                        response.put("status", true);
                        // cloudId "bos" selects the BOS dispatcher; any other value is passed as
                        // the cloud to the business dispatcher. The callback map must contain
                        // cloudId for this comparison to run.
                        if (cloudId.equals("bos")) {
                            DispatchServiceHelper.invokeBOSService(appId, serviceName, method, new Object[]{response});
                        } else {
                            DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, method, new Object[]{response});
                        }

                        try {
                            // Waits 100 ms between slices; an interrupt ends the remaining slices
                            // with a RuntimeException on the pool thread.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

                Map<String, Object> resp = new HashMap<>(4);
                resp.put("errCode", "0");
                resp.put("errMsg", "");
                resp.put("status", Boolean.TRUE);
                Map<String, String> data = new HashMap<>(16);
                // Local mode reports the id under task_id, while each callback slice carries it as
                // taskId.
                data.put("task_id", taskId);
                resp.put("data", data);
                return resp;
            }
        },

        AICCService_Sync("aicc", "AiccService", "syncService") {

            @SuppressWarnings("unchecked")
            protected Object invokeLocal(Object... params) {

                // Only the service number and text at indexes 1 and 2 are read on this path.
                String serviceNumber = (String) params[1];
                String paramsStr = (String) params[2];

                // 本地
                Map<String, String> apiParams = new HashMap<>(16);
                apiParams.put("indexmethod", serviceNumber);
                apiParams.put("text", paramsStr);
                JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/logm/logm_gai_ext/gptas_synccall", SerializationUtils.toJsonString(apiParams));
                Map<String, String> map = new HashMap<>(16);
                // Each entry under data.result is copied as a string; a reply without data or
                // result throws here.
                JsonObject data = jsonObject.getAsJsonObject("data").getAsJsonObject("result");
                for (String key : data.keySet()) {
                    map.put(key, data.get(key).getAsString());
                }
                return map;
            }
        };

        private final String appId;
        private final String methodName;
        private final String serviceName;

        AIServiceProxyEnum(String appId, String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.appId = appId;
            this.methodName = methodName;
        }
        
        /**
         * Read on every call, so changing the property switches modes without rebuilding anything.
         */
        private boolean isLocalMode() {
            return Boolean.parseBoolean(System.getProperty("gpt.local.enable", "false"));
        }

        protected abstract Object invokeLocal(Object... params);

        protected Object invokeService(Object... params) {
            // Every service-mode call targets cloud "ai" with this constant's app, service and
            // method.
            return DispatchServiceHelper.invokeBizService("ai", appId, serviceName, methodName, params);
        }

        public Object invoke(Object... params) {
            if (isLocalMode()) {
                return invokeLocal(params);
            } else {
                return invokeService(params);
            }
        }
    }

    public static String invokePromptService(Object promptNumber, String input) {
        // An empty var-params map is passed so the local path always receives three arguments.
        Map<String, Object> ret = (Map<String, Object>) AIServiceProxyEnum.PromptService_Sync.invoke(promptNumber, input, new HashMap<String, String>());
        // A missing status counts as failure; failures throw with errMsg as the message, which may
        // be null.
        boolean status = ret.get("status") != null && (boolean) ret.get("status");
        if (status) {
            Map<String, Object> dataMap = (Map<String, Object>) ret.get("data");
            return (String) dataMap.get("llmValue");
        }

        throw new RuntimeException((String) ret.get("errMsg"));
    }

    public static String invokePromptService(Object promptNumber, String input, String chatSessionId) {
        Map<String, Object> map = new HashMap<>(16);
        // The chat session id is added as a var param only when it is non-empty.
        if (!StringUtils.isEmpty(chatSessionId)) {
            map.put("chatSessionId", chatSessionId);
        }
        Map<String, Object> ret = (Map<String, Object>) AIServiceProxyEnum.PromptService_Sync.invoke(promptNumber, input, map);
        boolean status = ret.get("status") != null && (boolean) ret.get("status");
        if (status) {
            Map<String, Object> dataMap = (Map<String, Object>) ret.get("data");
            return (String) dataMap.get("llmValue");
        }

        throw new RuntimeException((String) ret.get("errMsg"));
    }

    public static Map<String, Object> invokePromptServiceAsync(Map<String, String> callBackInfo, boolean isStream, String promptNumber, String input, Map<String, String> varParams) {
        // Null var params become an empty map before the call.
        return (Map<String, Object>) AIServiceProxyEnum.PromptService_Async.invoke(callBackInfo, isStream, promptNumber, input, varParams == null ? new HashMap<>() : varParams);
    }

    public static Map<String, String> invokeAICCService(Map<String, String> context, String serviceNumber, String paramStr) {
        return (Map<String, String>) AIServiceProxyEnum.AICCService_Sync.invoke(context, serviceNumber, paramStr);
    }

    /**
     * In local mode, posts the app, service, method and arguments to the gpt_ai_proxy OpenAPI,
     * which accepts only the methods on its allow list. A JSON array reply becomes a List and any
     * other reply is read as an object into a Map. A null reply falls through to the dispatcher
     * call below.
     */
    public static Object invokeAICCServiceMethod(String serviceNumber, String methodName, Object... params) {
        boolean isLocalMode = Boolean.parseBoolean(System.getProperty("gpt.local.enable", "false"));
        if (isLocalMode) {
            Map<String, Object> apiParams = new HashMap<>(16);
            apiParams.put("appId", "aicc");
            apiParams.put("serviceName", serviceNumber);
            apiParams.put("methodName", methodName);
            apiParams.put("params", params);
            JsonObject jsonObject = openApiClient.requestPost("kapi/v2/logm/tcsd/gpt_ai_proxy", SerializationUtils.toJsonString(apiParams));
            if (jsonObject != null) {
                JsonElement data = jsonObject.get("data");
                if (data.isJsonArray()) {
                    JsonArray arrayData = jsonObject.getAsJsonArray("data");
                    return SerializationUtils.fromJsonString(arrayData.toString(), List.class);
                } else {
                    JsonObject jsonData = jsonObject.getAsJsonObject("data");
                    return SerializationUtils.fromJsonString(jsonData.toString(), Map.class);
                }
            }
        }
        return DispatchServiceHelper.invokeBizService("ai", "aicc", serviceNumber, methodName, params);
    }
}
