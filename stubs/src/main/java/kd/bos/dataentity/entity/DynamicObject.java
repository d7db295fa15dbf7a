package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Kingdee platform's data entity row: named property values.
 */
public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String property) {
        return values.get(property);
    }

    public DynamicObject set(String property, Object value) {
        values.put(property, value);
        return this;
    }
}
