package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for Kingdee's VDB client: a collection's name and fields, in row order.
 */
public class CollectionMeta {

    public static final String SCORE_FIELD = "_score";

    private String name;
    private final List<FieldMeta> fields = new ArrayList<>();
    private FieldMeta scoreField;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        fields.add(field);
    }

    public FieldMeta[] getFields() {
        return fields.toArray(new FieldMeta[0]);
    }

    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    public FieldMeta getField(String fieldName) {
        int index = indexOf(fieldName);
        return index < 0 ? null : fields.get(index);
    }

    public FieldMeta getIdField() {
        for (FieldMeta field : fields) {
            if (field instanceof IdFieldMeta) {
                return field;
            }
        }
        return null;
    }

    /**
     * The field of a search or query result that holds each row's score (smaller is nearer), or null.
     */
    public FieldMeta getScoreField() {
        return scoreField;
    }

    /**
     * Adds the score field to a result's fields.
     */
    public void addScoreField() {
        scoreField = new FieldMeta(SCORE_FIELD, DataType.DOUBLE);
        fields.add(scoreField);
    }
}
