package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Kingdee platform's local memory cache: a map in memory.
 */
public class LocalMemoryCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        return entries.get(key);
    }

    public void put(String key, Object value) {
        entries.put(key, value);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    public void clear() {
        entries.clear();
    }
}
