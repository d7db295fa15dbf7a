/*
 * Unchecked failure of an embedding call, a GptasException subtype of its own so it can be caught
 * apart from model or vector errors.
 */
package kd.bos.gptas.common.embedding.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class EmbeddingException extends GptasException {

    public EmbeddingException(GptasErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public EmbeddingException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
