/*
 * Posts JSON to a server whose base URL is read from a classpath properties file or a system
 * property, and returns the reply parsed by Gson as a JsonObject. Builder.build loads the file
 * once, while requestPost looks the URL up on each call, so a system property set after build
 * still takes effect. A missing URL, an HTTP status of 400 or more, an I/O error or an unparsable
 * reply all reach the caller as the unchecked OpenApiException.
 */
package kd.bos.gptas.openapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * OpenAPI 客户端：向配置文件（类路径）中 {@value #SERVER_URL_KEY} 指向的服务发送 JSON 请求；
 * 同名的 JVM 系统属性优先。
 */
public class OpenApiClient {

    public static final String SERVER_URL_KEY = "openapi.server.url";

    private final Properties properties;

    private OpenApiClient(Properties properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * POST 一段 JSON 到 服务地址 + path，返回应答 JSON
     */
    public JsonObject requestPost(String path, String json) {
        String serverUrl = System.getProperty(SERVER_URL_KEY, properties.getProperty(SERVER_URL_KEY));
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            throw new OpenApiException("OpenAPI server url is not configured: " + SERVER_URL_KEY);
        }
        String url = serverUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The body is written and its stream closed before getResponseCode reads the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Replies with a status of 400 or more carry their body on the error stream, which may
            // be null, hence the empty-body fallback.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            if (code >= 400) {
                throw new OpenApiException("OpenAPI request " + url + " failed, http status " + code + ": " + body);
            }
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // The status failure thrown inside the try is rethrown as is, so it is not wrapped
            // twice; any other failure, including a Gson error on a reply that is not a JSON
            // object, is wrapped with the URL.
            if (e instanceof OpenApiException) {
                throw (OpenApiException) e;
            }
            throw new OpenApiException("OpenAPI request " + url + " failed: " + e.getMessage(), e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; readAll also closes the
            // stream it is given.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private String configFile;

        public Builder configFile(String configFile) {
            this.configFile = configFile;
            return this;
        }

        /**
         * 配置文件不存在时不报错，直到发出请求
         */
        public OpenApiClient build() {
            Properties properties = new Properties();
            // Looked up through the class loader, so the name is relative to the classpath root
            // and takes no leading slash.
            try (InputStream in = OpenApiClient.class.getClassLoader().getResourceAsStream(configFile)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new OpenApiException("can't read " + configFile, e);
            }
            return new OpenApiClient(properties);
        }
    }
}
