package stubs.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Stand-in for the Kingdee AI platform's GaiPromptService (cloud "ai", app "gai"). It runs no model:
 * the answer is the prompt's "template" (a row of the gai_prompt table) with "{input}" replaced by
 * the input. asyncCall answers the task id at once, then sends the answer in pieces to the callback
 * service named in callBackInfo, the last piece with isEnd true.
 */
public class GaiPromptService {

    public static final String PROMPT_ENTITY = "gai_prompt";
    private static final int PIECES = 8;
    private static final long FIRST_PIECE_MILLIS = 200;
    private static final long PIECE_INTERVAL_MILLIS = 50;

    public Map<String, Object> syncCall(Object promptId, String input, Map<String, Object> varParams) {
        String answer = answer(promptId, input);
        if (answer == null) {
            return failure("prompt not found: " + promptId);
        }
        Map<String, Object> reply = success();
        reply.put("data", data("llmValue", answer));
        return reply;
    }

    public Map<String, Object> asyncCall(Map<String, String> callBackInfo, boolean isStream, Object promptId,
                                         String input, Map<String, Object> varParams) {
        String answer = answer(promptId, input);
        if (answer == null) {
            return failure("prompt not found: " + promptId);
        }
        String taskId = ID.genStringId();
        ThreadPools.executeOnce("GaiPromptService.asyncCall", () -> {
            int step = answer.length() / PIECES + 1;
            for (int i = 0; i < answer.length(); i += step) {
                sleep(i == 0 ? FIRST_PIECE_MILLIS : PIECE_INTERVAL_MILLIS);
                int to = Math.min(i + step, answer.length());
                Map<String, Object> data = data("taskId", taskId);
                data.put("llmValue", answer.substring(i, to));
                data.put("isEnd", to == answer.length());
                data.put("status", true);
                data.put("errMsg", "");
                Map<String, Object> response = new HashMap<>(4);
                response.put("status", true);
                response.put("data", data);
                DispatchServiceHelper.invokeBizService(callBackInfo.get("cloudId"), callBackInfo.get("appId"),
                        callBackInfo.get("serviceName"), callBackInfo.get("methodName"), response);
            }
        });
        Map<String, Object> reply = success();
        reply.put("data", data("task_id", taskId));
        return reply;
    }

    /**
     * @return the prompt with that number, or null
     */
    public static DynamicObject findPrompt(String property, Object value) {
        QFilter[] filters = {new QFilter(property, "=", value)};
        return BusinessDataReader.loadFromCache(PROMPT_ENTITY, filters).values().stream().findFirst().orElse(null);
    }

    private static String answer(Object promptId, String input) {
        DynamicObject prompt = findPrompt("id", promptId);
        return prompt == null ? null : String.valueOf(prompt.get("template")).replace("{input}", input);
    }

    private static Map<String, Object> data(String key, Object value) {
        Map<String, Object> data = new HashMap<>(8);
        data.put(key, value);
        return data;
    }

    private static Map<String, Object> success() {
        Map<String, Object> reply = new HashMap<>(8);
        reply.put("errCode", "0");
        reply.put("errMsg", "");
        reply.put("status", Boolean.TRUE);
        return reply;
    }

    static Map<String, Object> failure(String message) {
        Map<String, Object> reply = new HashMap<>(8);
        reply.put("errCode", "404");
        reply.put("errMsg", message);
        reply.put("status", Boolean.FALSE);
        return reply;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
