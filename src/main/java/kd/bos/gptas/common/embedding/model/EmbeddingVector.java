/*
 * One embedding result: the float values, the model name and a dimension set on its own, so
 * nothing here checks that dimension against the vector's size.
 */
package kd.bos.gptas.common.embedding.model;

import java.util.List;

public class EmbeddingVector {

    private List<Float> vector;
    private String model;
    private int dimension;

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }
}
