/*
 * Unchecked error raised by OpenApiClient for configuration, HTTP and parsing failures.
 */
package kd.bos.gptas.openapi;

/**
 * OpenAPI 调用失败
 */
public class OpenApiException extends RuntimeException {

    public OpenApiException(String message) {
        super(message);
    }

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
