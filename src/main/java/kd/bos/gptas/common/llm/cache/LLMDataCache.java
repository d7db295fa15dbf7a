/*
 * Keeps in-process, thread-safe FIFO queues of model data, each registered in static maps by its
 * own id and, optionally, by task id. Callers build a cache, call setTaskId, then persist;
 * getByTaskId then finds it, while pushLLMData and popLLMData move data through it.
 */
package kd.bos.gptas.common.llm.cache;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 按任务缓存大模型回调数据的队列（进程内）。释放后队列停止（isStop），仍可按任务查到，
 * 直到下一个缓存 persist 时被清除。
 */
public class LLMDataCache {

    private static final Map<String, LLMDataCache> CACHES = new ConcurrentHashMap<>();
    private static final Map<String, String> CACHE_ID_BY_TASK = new ConcurrentHashMap<>();

    private final String id;
    private final Queue<String> llmData = new ConcurrentLinkedQueue<>();
    private volatile String taskId;
    private volatile boolean stop;

    public LLMDataCache(String id) {
        this.id = id;
    }

    public static LLMDataCache getByTaskId(String taskId) {
        String cacheId = taskId == null ? null : CACHE_ID_BY_TASK.get(taskId);
        return cacheId == null ? null : CACHES.get(cacheId);
    }

    public LLMDataCache persist() {
        CACHES.values().removeIf(cache -> cache.stop);
        // Runs after the purge so that task ids still pointing at a removed stopped cache are
        // dropped too.
        CACHE_ID_BY_TASK.values().removeIf(cacheId -> !CACHES.containsKey(cacheId));
        CACHES.put(id, this);
        // The task mapping is written only here, so calling setTaskId after persist leaves
        // getByTaskId unable to find this cache.
        if (taskId != null) {
            CACHE_ID_BY_TASK.put(taskId, id);
        }
        return this;
    }

    public LLMDataCache setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public void pushLLMData(String data) {
        llmData.add(data);
    }

    /**
     * @return 最早的一条数据，队列为空时返回 null
     */
    public String popLLMData() {
        return llmData.poll();
    }

    public boolean isStop() {
        return stop;
    }

    public void release() {
        stop = true;
        llmData.clear();
    }
}
