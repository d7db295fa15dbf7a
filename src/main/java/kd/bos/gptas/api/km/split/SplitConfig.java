/*
 * Two switches, both false until set, for whether vector and full-text retrieval are enabled;
 * VectorStorePlugin supplies one per entity id.
 */
package kd.bos.gptas.api.km.split;

/**
 * 知识切分配置：是否启用向量检索、全文检索
 */
public class SplitConfig {

    private boolean enableVector;
    private boolean enableFullText;

    public boolean isEnableVector() {
        return enableVector;
    }

    public void setEnableVector(boolean enableVector) {
        this.enableVector = enableVector;
    }

    public boolean isEnableFullText() {
        return enableFullText;
    }

    public void setEnableFullText(boolean enableFullText) {
        this.enableFullText = enableFullText;
    }
}
