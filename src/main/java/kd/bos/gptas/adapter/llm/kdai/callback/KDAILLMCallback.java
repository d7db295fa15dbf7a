/*
 * Contract for receiving a request's result as a key-value map.
 */
package kd.bos.gptas.adapter.llm.kdai.callback;

import java.util.Map;

public interface KDAILLMCallback {
    /**
     * 请求回调，返回结果
     */
    void callBack(Map<String,Object> response);
}
