package kd.ai.vdb.objects;

/**
 * Replacement for Kingdee's VDB client: a vector field.
 */
public class VectorFieldMeta extends FieldMeta {

    private final int dimension;
    private final VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType dataType, int dimension, VectorSimilarity similarity) {
        super(name, dataType);
        this.dimension = dimension;
        this.similarity = similarity;
    }

    public int getDimension() {
        return dimension;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }
}
