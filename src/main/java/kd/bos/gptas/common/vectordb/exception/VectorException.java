/*
 * Unchecked failure of a vector store operation, a GptasException subtype of its own so it can be
 * caught apart from embedding or model errors.
 */
package kd.bos.gptas.common.vectordb.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class VectorException extends GptasException {

    public VectorException(GptasErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public VectorException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
