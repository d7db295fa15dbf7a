/*
 * Unchecked base exception that carries a GptasErrorCode beside the message and optional cause;
 * EmbeddingException, LLMException and VectorException extend it with constructors only.
 */
package kd.bos.gptas.common;

/**
 * GPTAS 异常，带错误码
 */
public class GptasException extends RuntimeException {

    private final GptasErrorCode errorCode;

    public GptasException(GptasErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public GptasException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public GptasErrorCode getErrorCode() {
        return errorCode;
    }
}
