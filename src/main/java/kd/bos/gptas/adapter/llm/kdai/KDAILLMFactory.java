/*
 * Factory that hands out the KDAI implementation of LLMService.
 */
package kd.bos.gptas.adapter.llm.kdai;

import kd.bos.gptas.adapter.llm.kdai.service.KDAILLMService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.common.llm.LLMFactory;

public class KDAILLMFactory implements LLMFactory {
    /**
     * 获取LLM服务
     */
    public LLMService getLLMService() {
        // A new service object is built on every call, so nothing is shared between callers.
        return new KDAILLMService();
    }
}
