package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client: a field of a collection.
 */
public class FieldMeta {

    private final String name;
    private final DataType dataType;

    public FieldMeta(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    /**
     * A text field, searchable by its terms.
     */
    public static FieldMeta text(String name, TokenizeType tokenizeType) {
        return new FieldMeta(name, DataType.STRING);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
