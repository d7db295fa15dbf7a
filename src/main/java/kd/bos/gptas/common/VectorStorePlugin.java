/*
 * Single-method interface, so a lambda can implement it.
 */
package kd.bos.gptas.common;

import kd.bos.gptas.api.km.split.SplitConfig;

/**
 * 向量存储插件：按实体给出切分配置
 */
public interface VectorStorePlugin {

    SplitConfig getSplitConfig(String entityId);
}
