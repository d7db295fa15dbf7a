package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee platform's business data reader: in-memory tables that the host fills
 * with {@link #save}; rows are keyed by their "id".
 */
public class BusinessDataReader {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    public static void save(String entityName, DynamicObject row) {
        TABLES.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>()).put(row.get("id"), row);
    }

    /**
     * @return the rows that meet every filter ("=" only), by id
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        TABLES.getOrDefault(entityName, new ConcurrentHashMap<>()).forEach((id, row) -> {
            for (QFilter filter : filters) {
                if (!"=".equals(filter.getCP())) {
                    throw new UnsupportedOperationException("only '=' filters are supported: " + filter.getCP());
                }
                if (!Objects.equals(String.valueOf(row.get(filter.getProperty())), String.valueOf(filter.getValue()))) {
                    return;
                }
            }
            result.put(id, row);
        });
        return result;
    }
}
