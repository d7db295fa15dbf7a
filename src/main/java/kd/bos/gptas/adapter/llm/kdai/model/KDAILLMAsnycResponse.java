/*
 * Turns the result map of an asynchronous model call into a task id, or raises an error when the
 * call was refused. convert reads the status flag first and, on success, the task id nested in the
 * data map, while error builds a failed response without throwing.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import java.util.Map;

import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.llm.exception.LLMException;

public class KDAILLMAsnycResponse {
    private String taskId;

    private boolean status;

    private String errMsg;

    public static KDAILLMAsnycResponse convert(Map<String, Object> result) {
        KDAILLMAsnycResponse aiServiceResponse = new KDAILLMAsnycResponse();
        // A missing status key counts as false, and a present value must be a Boolean or the cast
        // throws ClassCastException.
        aiServiceResponse.status = result.get("status") != null && (Boolean) result.get("status");
        if (!aiServiceResponse.status) {
            aiServiceResponse.errMsg = (String) result.get("errMsg");
            // Failure throws LLMException instead of returning, so any object convert returns has
            // status true; error is the only shown way to build one with status false.
            throw new LLMException(GptasErrorCode.SERVICE_NOT_AVAILABLE, aiServiceResponse.errMsg);
        }
        // The data map and its task_id key are read only after success; if data is absent the
        // lookup on the next line throws NullPointerException.
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        aiServiceResponse.taskId = (String) data.get("task_id");
        return aiServiceResponse;
    }

    public static KDAILLMAsnycResponse error(String message) {
        KDAILLMAsnycResponse aiServiceResponse = new KDAILLMAsnycResponse();
        aiServiceResponse.status = false;
        aiServiceResponse.errMsg = message;
        return aiServiceResponse;
    }

    public boolean isStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
