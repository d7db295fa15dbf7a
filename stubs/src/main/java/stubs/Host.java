package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallback;
import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallbackProxy;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.servicehelper.APIForAIServiceProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import stubs.ai.AiccService;
import stubs.ai.GaiPromptService;
import stubs.ai.OpenApiServer;
import stubs.milvus.MilvusServer;

/**
 * Stand-in for the host (GPTAS on the Kingdee platform) that loads the adapters: sets the request
 * context, starts the stand-in OpenAPI and Milvus servers on loopback ports and points the settings
 * at them, registers the AI services and the project's KDAILLMCallbackProxy, and puts the
 * "gptas-default" prompt. Handing the VDB proxy its VectorStorePlugin is left to the caller.
 */
public final class Host {

    public static final String DEFAULT_PROMPT = "gptas-default";

    private static OpenApiServer openApiServer;
    private static MilvusServer milvusServer;

    private Host() {
    }

    public static synchronized void start() {
        if (openApiServer != null) {
            return;
        }
        RequestContext context = RequestContext.get();
        context.setUserName("demo");
        context.setAccountId("1001");
        context.setTenantId("tenant1");
        try {
            openApiServer = OpenApiServer.start(new APIForAIServiceProxy());
            milvusServer = MilvusServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(OpenApiClient.SERVER_URL_KEY, openApiServer.getUrl());
        System.setProperty("milvus.host", milvusServer.getHost());
        System.setProperty("milvus.port", String.valueOf(milvusServer.getPort()));
        System.setProperty("milvus.user", "root");
        System.setProperty("milvus.passwd", "Milvus");

        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccService());
        DispatchServiceHelper.register("ai", "gai", "GaiPromptService", new GaiPromptService());
        DispatchServiceHelper.register("bos", "bos", KDAILLMCallback.class.getSimpleName(), new KDAILLMCallbackProxy());
        BusinessDataReader.save(GaiPromptService.PROMPT_ENTITY, new DynamicObject()
                .set("id", 1001L)
                .set("number", DEFAULT_PROMPT)
                .set("template", "<think>The user asks: {input}</think>You asked \"{input}\". "
                        + "This answer was made from the gptas-default prompt and your question."));
    }
}
