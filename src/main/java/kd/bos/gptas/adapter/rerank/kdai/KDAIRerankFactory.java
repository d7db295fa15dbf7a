/*
 * Picks the rerank service implementation for a configured rerank service number. It asks the AI
 * service proxy for that service's record, reads its "llm" entry, and maps the label to
 * DoubaoRerankService, HuaWeiRerankService or KDAIRerankService, each built with the same number.
 * Any label not listed falls back to KDAIRerankService. If no record is found, a business
 * exception is thrown before any service is built.
 */
package kd.bos.gptas.adapter.rerank.kdai;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.rerank.kdai.service.DoubaoRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.HuaWeiRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.KDAIRerankService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.common.rerank.RerankFactory;
import kd.bos.gptas.servicehelper.AIServiceProxy;

public class KDAIRerankFactory implements RerankFactory {

    @Override
    public RerankService getRerankService(String rerankNumber) {
        // The unchecked cast assumes the proxy returns a map; any other return type fails here
        // with ClassCastException.
        Map<String, Object> map = (Map<String, Object>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "getService", rerankNumber);
        if (map == null){
            throw new KDBizException("没有查询到指定服务数据");
        }
        String llmNumber = (String) map.get("llm");
        // If the record has no "llm" entry, switching on the null string throws
        // NullPointerException.
        switch (llmNumber){
            case "BAIDU_RERANK":
                return new KDAIRerankService(rerankNumber);
            case "SHENGTENG_RERANK":
                return new HuaWeiRerankService(rerankNumber);
            case "DOUBAO_RERANK":
                return new DoubaoRerankService(rerankNumber);
            default:
                return new KDAIRerankService(rerankNumber);
        }
    }

}
