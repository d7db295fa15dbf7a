/*
 * Converts one VDB query result (CollectionData) into a list of VectorResult objects, one per row,
 * each wrapping a Chunk built from the row's id, vector, title, knowledgeId and repoId columns.
 * Each field is read in its own try block, so a failure leaves only that field unset and is logged
 * at debug level. Each row also gets its score and the COSINE similarity type. The finished list
 * is sorted by score, highest first, and ranked from 1.
 */
package kd.bos.gptas.adapter.vectordb.vdb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.vdb.objects.CollectionData;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VDB数据转换器
 * 将VDB的CollectionData转换为标准的VectorResult列表
 */
class VDBServiceConverter {
    private static final Logger log = LoggerFactory.getLogger(VDBServiceConverter.class);
    /**
     * Entity id written into every Chunk this converter builds, whatever the row contains.
     */
    private String formId;

    public VDBServiceConverter(String formId) {
        this.formId = formId;
    }

    /**
     * 将VDB的CollectionData转换为VectorResult列表
     * 
     * @param collectionData VDB SDK返回的查询结果
     * @param idPrefix       ID前缀
     * @return 转换后的VectorResult列表
     */
    public List<VectorResult> toVectorResults(CollectionData collectionData, String idPrefix) {
        // 检查输入数据
        if (collectionData == null || collectionData.size() == 0) {
            // A null or zero-row input gives the immutable Collections.emptyList(), so callers
            // must not add to the returned list in that case.
            log.debug("Empty CollectionData, returning empty result list");
            return Collections.emptyList();
        }

        // 初始化结果列表，预分配大小以提高性能
        List<VectorResult> results = new ArrayList<>(collectionData.size());

        // 遍历CollectionData中的每一行数据
        for (int i = 0; i < collectionData.size(); i++) {
            // 创建VectorResult对象
            VectorResult result = new VectorResult();

            // 创建Chunk对象来存储文档块数据
            Chunk chunk = new Chunk();

            // 获取并设置Chunk ID
            try {
                // The id comes from the declared id field if the meta has one; otherwise from an
                // "_id" column; with neither, the chunk id is left unset.
                Object idObj = null;
                // 尝试从CollectionData中获取ID字段
                if (collectionData.getMeta().getIdField() != null) {
                    idObj = collectionData.getId(i);
                } else if (collectionData.getMeta().contains("_id")) {
                    idObj = collectionData.getValue(i, "_id");
                }

                if (idObj != null) {
                    // 根据ID的类型进行相应处理
                    if (idObj instanceof String) {
                        // 尝试将字符串ID转换为数字，如果失败则使用哈希码
                        try {
                            String trueId = (String) idObj;
                            // Strips the "<idPrefix>_" prefix before parsing: with idPrefix "kb",
                            // "kb_123" becomes 123. A string that still isn't numeric, such as
                            // "abc", falls into the catch, which uses the hashCode of the whole
                            // original string, prefix included.
                            if (trueId.startsWith(idPrefix + "_")) {
                                trueId = trueId.substring(idPrefix.length() + 1);
                            }
                            chunk.setId(Long.parseLong(trueId));
                        } catch (NumberFormatException e) {
                            // 字符串ID无法转换为数字时，使用哈希码
                            chunk.setId(idObj.hashCode());
                        }
                    } else if (idObj instanceof Number) {
                        // 数字ID直接设置
                        chunk.setId(((Number) idObj).longValue());
                    }
                }
            } catch (Exception e) {
                // This catch covers only id lookup, so the row is still converted with its other
                // fields.
                log.debug("Unable to get ID for row {}: {}", i, e.getMessage());
            }

            // 设置Chunk的各种字段
            chunk.setEntityId(formId);

            // 设置向量字段 - 尝试从"vector"字段获取向量数据
            try {
                // The vector is copied only when the column holds a primitive float[]; any other
                // type leaves the chunk vector unset without a log entry.
                if (collectionData.getMeta().contains("vector")) {
                    Object vectorObj = collectionData.getValue(i, "vector");
                    if (vectorObj instanceof float[]) {
                        float[] data = (float[])vectorObj;
                        List<Float> list = new ArrayList<>(data.length);
                        for (float f:data) {
                            list.add(f);
                        }
                        chunk.setVector(list);
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to get vector for row {}: {}", i, e.getMessage());
            }

            // 设置标题字段 - 尝试设置文档块标题
            try {
                if (collectionData.getMeta().contains("title")) {
                    Object titleObj = collectionData.getValue(i, "title");
                    if (titleObj instanceof String) {
                       chunk.setTitle((String)titleObj);
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to get title for row {}: {}", i, e.getMessage());
            }

            // 设置知识ID字段 - 尝试设置关联的知识ID
            try {
                // Only Number values are accepted and narrowed with longValue(); a String
                // knowledgeId is skipped silently.
                if (collectionData.getMeta().contains("knowledgeId")) {
                    Object knowledgeIdObj = collectionData.getValue(i, "knowledgeId");
                    if (knowledgeIdObj instanceof Number) {
                        chunk.setKnowledgeId(((Number) knowledgeIdObj).longValue());
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
            }

            // 设置块类型字段 - 尝试设置文档块类型
            try {
                // The repoId column, when it holds a String, is stored as the chunk's type.
                if (collectionData.getMeta().contains("repoId")) {
                    Object chunkTypeObj = collectionData.getValue(i, "repoId");
                    if (chunkTypeObj instanceof String) {
                        chunk.setChunkType(chunkTypeObj.toString());
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to get chunkType for row {}: {}", i, e.getMessage());
            }

            // 将chunk对象设置到result中
            result.setChunk(chunk);

            // 获取并设置相似度分数
            try {
                // The score column is the meta's declared score field by name, else "_score"; a
                // non-numeric value leaves the score unset.
                Object scoreObj = null;
                // 尝试从CollectionData中获取分数字段
                if (collectionData.getMeta().getScoreField() != null) {
                    scoreObj = collectionData.getValue(i, collectionData.getMeta().getScoreField().getName());
                } else if (collectionData.getMeta().contains("_score")) {
                    scoreObj = collectionData.getValue(i, "_score");
                }

                // 如果找到分数值且是数字类型，则设置到result中
                if (scoreObj instanceof Number) {
                    result.setScore(((Number) scoreObj).floatValue());
                }
            } catch (Exception e) {
                log.debug("Unable to get score for row {}: {}", i, e.getMessage());
            }

            // 设置相似度类型
            result.setSimilarityType(SimilarityType.COSINE.name()); // 使用余弦相似度类型
            // The similarity type is set to COSINE for every row, whatever metric the collection
            // used.
            results.add(result);
        }

        // 按照相似度分数降序排序（分数越高相似度越高）
        results.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));

        // 为排序后的结果设置排名（从1开始）
        for (int i = 0; i < results.size(); i++) {
            // Ranks follow the descending-score order, so scores 0.9, 0.4, 0.7 get ranks 1, 3, 2.
            results.get(i).setRank(i + 1); // 排名从1开始
        }

        // Both counts are always equal here, since every row yields exactly one result.
        log.debug("Converted {} CollectionData rows to {} VectorResults", collectionData.size(), results.size());
        return results;
    }

}
