package stubs.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

/**
 * Stand-in for the Kingdee OpenAPI server that local mode (-Dgpt.local.enable=true) posts to, on a
 * loopback port: the prompt syncCall, gptas_synccall (answered by {@link GaiPromptService} and
 * {@link AiccService}), and the routes of the {@code @ApiController} classes handed to it, whose
 * {@code @ApiPostMapping} methods get the body's fields as parameters by name.
 */
public class OpenApiServer {

    public static final String PROMPT_SYNC_CALL = "/kapi/v2/gai/prompt/syncCall";
    public static final String GPTAS_SYNC_CALL = "/kapi/v2/logm/logm_gai_ext/gptas_synccall";
    public static final String CONTROLLER_ROOT = "/kapi/v2/logm/tcsd/";

    private final HttpServer server;

    private OpenApiServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on a free loopback port.
     */
    public static OpenApiServer start(Object... controllers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PROMPT_SYNC_CALL, exchange -> handle(exchange, OpenApiServer::promptSyncCall));
        server.createContext(GPTAS_SYNC_CALL, exchange -> handle(exchange, body -> {
            Map<String, Object> reply = new HashMap<>(4);
            reply.put("status", true);
            reply.put("data", Collections.singletonMap("result",
                    new AiccService().syncService(new HashMap<>(), body.getString("indexmethod"), body.getString("text"))));
            return reply;
        }));
        for (Object controller : controllers) {
            if (!controller.getClass().isAnnotationPresent(ApiController.class)) {
                throw new IllegalArgumentException("not an @ApiController: " + controller.getClass());
            }
            for (Method method : controller.getClass().getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    server.createContext(CONTROLLER_ROOT + mapping.value(),
                            exchange -> handle(exchange, body -> invoke(controller, method, body)));
                }
            }
        }
        server.start();
        return new OpenApiServer(server);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Object promptSyncCall(JSONObject body) {
        String number = body.getString("promptNumber");
        DynamicObject prompt = GaiPromptService.findPrompt("number", number);
        if (prompt == null) {
            return GaiPromptService.failure("prompt not exists: " + number);
        }
        return new GaiPromptService().syncCall(prompt.get("id"), body.getString("input"), body.getJSONObject("varParams"));
    }

    private static Object invoke(Object controller, Method method, JSONObject body) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            args[i] = body.getObject(parameters[i].getName(), parameters[i].getParameterizedType());
        }
        try {
            return method.invoke(controller, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(String.valueOf(e.getCause()), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange, Function<JSONObject, Object> route) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject body = JSON.parseObject(readAll(exchange.getRequestBody()));
            reply = JSON.toJSONString(route.apply(body == null ? new JSONObject() : body));
        } catch (RuntimeException e) {
            status = 500;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
