package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for Kingdee's VDB client: rows of a collection, each in its meta's field order.
 * Vectors are read back as float[].
 */
public class CollectionData {

    private final CollectionMeta meta;
    private final List<Object[]> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        this.meta = meta;
        this.rows = new ArrayList<>(capacity);
    }

    public void append(Object[] row) {
        rows.add(row);
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    public Object[][] getData() {
        return rows.toArray(new Object[0][]);
    }

    public int size() {
        return rows.size();
    }

    public Object getValue(int row, String fieldName) {
        int index = meta.indexOf(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + meta.getName());
        }
        Object value = rows.get(row)[index];
        if (value instanceof double[]) {
            double[] vector = (double[]) value;
            float[] floats = new float[vector.length];
            for (int i = 0; i < vector.length; i++) {
                floats[i] = (float) vector[i];
            }
            return floats;
        }
        return value;
    }

    public Object getId(int row) {
        return getValue(row, meta.getIdField().getName());
    }

    public String getString(int row, String fieldName) {
        Object value = getValue(row, fieldName);
        return value == null ? null : value.toString();
    }

    public long getLong(int row, String fieldName) {
        return ((Number) getValue(row, fieldName)).longValue();
    }

    public float[] getFloatVector(int row, String fieldName) {
        return (float[]) getValue(row, fieldName);
    }
}
