/*
 * Unchecked model-call failure, thrown for instance when IterMessageStream cannot close its
 * resource; it only gives GptasException a type of its own.
 */
package kd.bos.gptas.common.llm.exception;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;

public class LLMException extends GptasException {

    public LLMException(GptasErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LLMException(GptasErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
