/*
 * Creates the LLMService used for model calls; takes no arguments.
 */
package kd.bos.gptas.common.llm;

import kd.bos.gptas.api.LLMService;

public interface LLMFactory {

    LLMService getLLMService();
}
