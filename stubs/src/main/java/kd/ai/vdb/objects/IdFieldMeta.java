package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client: the primary key field "_id".
 */
public class IdFieldMeta extends FieldMeta {

    public static final String NAME = "_id";

    public IdFieldMeta() {
        super(NAME, DataType.STRING);
    }
}
