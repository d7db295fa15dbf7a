/*
 * Bridges pushed LLM replies and a pulling line reader through an LLMDataCache looked up by task
 * ID. callBack takes the task ID from the reply's data.taskId and queues the serialized reply in
 * that cache. read drains the cache for this proxy's own taskId, polling every 300 ms until a
 * message arrives, the cache is stopped, the thread is interrupted or three minutes pass. The
 * cache is released when polling times out, when a message has failed status or its end flag, and
 * on close. The cache must already exist, or replies are dropped and reads return null.
 */
package kd.bos.gptas.adapter.llm.kdai.callback;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.adapter.llm.kdai.model.KDAILLMAPIMsg;
import kd.bos.gptas.adapter.llm.kdai.model.KDAILLMData;
import kd.bos.gptas.common.llm.cache.LLMDataCache;
import kd.bos.gptas.common.llm.stream.LineReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 *  KDAI LLMCALLBACK 代理
 */
public class KDAILLMCallbackProxy implements KDAILLMCallback, LineReader, AutoCloseable {
    private static Log logger = LogFactory.getLog(KDAILLMCallbackProxy.class);

    /**
     * Milliseconds to sleep between empty polls; with the three-minute limit, this allows about
     * 600 polls per read.
     */
    private static final int STREAM_WAIT_TIME = 300;
    // 任务最大等待时间（3分钟）
    private static final long TASK_MAX_TIME = 3 * 60 * 1000L;


    /**
     * Key of the cache that read and close use; the no-argument constructor leaves it null.
     */
    private String taskId;

    public KDAILLMCallbackProxy() {
    }

    public KDAILLMCallbackProxy(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void callBack(Map<String, Object> response) {
        // The proxy's own taskId plays no part here; the target cache is chosen from the task ID
        // inside the response.
        ProductHandler.handleLLMResponse(response);
    }

    /**
     * Returns the llmValue only if the message is non-null, has a true status, carries data and
     * has a blank errMsg; otherwise returns null, which covers stop, timeout, interrupt and error
     * replies alike.
     */
    public String read() {
        KDAILLMAPIMsg llmapiMsg = ConsumeHandler.fetchLLMResponse(taskId);
        if (llmapiMsg != null && llmapiMsg.isStatus() && llmapiMsg.getData() != null) {
            // The double negation means isBlank, so even a message with a true status is refused
            // if it has any error text.
            if (!StringUtils.isNotBlank(llmapiMsg.getErrMsg())) {
                // 有数据
                return llmapiMsg.getData().getLlmValue();
            }
        }

        // 没有数据或者有错误
        if (llmapiMsg != null) {
            logger.info("read error, errcode: {}, errmsg: {}", llmapiMsg.getErrCode(), llmapiMsg.getErrMsg());
        }
        return null;
    }

    @Override
    public void close() {
        // Does nothing when no cache is registered for the task ID.
        LLMDataCache qaCache = LLMDataCache.getByTaskId(this.taskId);
        if (qaCache != null) {
            qaCache.release();
        }
    }

    /**
     * 生产者处理器
     */
    static class ProductHandler {
        private static final DateTimeFormatter TIMESTAMP_FORMATTER =
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        private static final String LOG_PREFIX = "LLM_RESPONSE";

        
        /**
         * 处理LLM处理结果反馈
         */
        static void handleLLMResponse(Map<String, Object> response) {
            // The response map is serialized for this debug line before the task ID is checked.
            logger.debug("{}|{}|Handling_LLM_response: {}",
                    LOG_PREFIX,
                    LocalDateTime.now().format(TIMESTAMP_FORMATTER),
                    SerializationUtils.toJsonString(response));

            // 1.获取任务ID
            String taskId = getTaskId(response);

            // A missing data map or taskId yields "", so the reply is logged and dropped.
            if (StringUtils.isBlank(taskId)) {
                logger.error("Failed to get taskId from response: {}", SerializationUtils.toJsonString(response));
                return;
            }

            // 2.获取缓存队列
            LLMDataCache qaCache = LLMDataCache.getByTaskId(taskId);
            // Replies that arrive before the cache is registered, or after it is gone, are lost
            // here.
            if (qaCache == null) {
                logger.error("Cannot find LLMDataCache for taskId: {}", taskId);
                return;
            }

            // 3.添加到缓存队列
            String llmValue = SerializationUtils.toJsonString(response);
            // The whole response map, not only its data, is queued as JSON so that the consumer
            // can parse it into KDAILLMAPIMsg.
            qaCache.pushLLMData(llmValue);
        }
    }

    
    /**
     * 消费者处理器
     */
    static class ConsumeHandler {
        /**
         * 从缓存中获取LLM处理结果
         */
        static KDAILLMAPIMsg fetchLLMResponse(String taskId) {
            LLMDataCache qaCache = LLMDataCache.getByTaskId(taskId);
            if (qaCache == null) {
                // Null here is indistinguishable to read from a timeout or stop.
                logger.error("agent error, can't find qacache。{}", taskId);
                return null;
            }

            // 使用基于时间的超时检测
            long ts = System.currentTimeMillis();
            // The start time is taken on each fetch, so the three-minute limit applies to each
            // read call, not to the whole task.
            KDAILLMAPIMsg apiMsg = polling(qaCache, ts);
            logger.debug("task: {}, apiMsg: {}", taskId,
                    apiMsg == null ? "Empty" : apiMsg.toString());

            return apiMsg;
        }

        /**
         * 轮询缓存队列，获取结果
         */
        static KDAILLMAPIMsg polling(LLMDataCache llmDataCache, long startTime) {
            String llmData;
            // Order per pass: stop check, pop, sleep, then timeout check, so data already queued
            // is taken before a timeout can fire.
            while (true) {
                if (llmDataCache.isStop()) {
                    return null;
                }

                llmData = llmDataCache.popLLMData();
                // Blank strings count as no data and lead to another sleep.
                if (!StringUtils.isBlank(llmData)) {
                    break;
                }

                try {
                    Thread.sleep(STREAM_WAIT_TIME);
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage());
                    // The interrupt flag is restored so that callers up the stack can still see
                    // it.
                    Thread.currentThread().interrupt();
                    return null;
                }

                // 检查是否超过最大允许时间
                if (System.currentTimeMillis() - startTime > TASK_MAX_TIME) {
                    // The cache is released before null is returned, so the task's queue is given
                    // up after a timeout.
                    llmDataCache.release();
                    logger.warn("LLM response polling timed out for task: {}. Max time of {} ms exceeded.",
                            llmDataCache.getTaskId(),
                            TASK_MAX_TIME);
                    return null;
                }
            }

            KDAILLMAPIMsg apiMsg = JSON.parseObject(llmData, KDAILLMAPIMsg.class);

            if (!apiMsg.isStatus()) {
                // A failed status ends the task; the message is still returned so read can log its
                // errCode and errMsg.
                llmDataCache.release();
                return apiMsg;
            }

            // 判断是否结束
            if (isEnd(apiMsg)) {
                // The final chunk is still returned after the release, so the caller receives it.
                llmDataCache.release();
            }

            return apiMsg;
        }
    }

    /**
     * 从响应中获取任务ID
     *
     * @param response 响应中
     * @return 任务ID
     */
    private static String getTaskId(Map<String, Object> response) {
        Object data = response.get("data");
        if (data != null) {
            // Assumes data is a map; any other type throws ClassCastException. A numeric taskId
            // becomes its decimal text, for example 42 becomes "42".
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object taskId = dataMap.get("taskId");
            if (taskId != null) {
                return taskId.toString();
            }
        }
        return "";
    }

    
    /**
     * 判断是否结束
     */
    private static boolean isEnd(KDAILLMAPIMsg response) {
        KDAILLMData data = response.getData();
        if (data != null) {
            // A message without data never counts as the end, so polling continues on later reads.
            return data.isEnd();
        }
        return false;
    }
}
