package kd.bos.gptas.adapter.vectordb.milvus.service;

import io.milvus.grpc.FieldData;
import io.milvus.grpc.SearchResults;
import io.milvus.param.dml.InsertParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;

/**
 * Converter between internal VectorResult/VectorChunk and Milvus-specific data structures.
 */
public class MilvusConverter {

    /**
     * Set on every result chunk as its entity id.
     */
    private String formId;

    public MilvusConverter(String formId) {
        this.formId = formId;
    }

    /**
     * Converts Milvus search response to list of VectorResult.
     *
     * @param searchResults     raw search response from Milvus
     * @return list of VectorResult instances
     */
    public List<VectorResult> toVectorResults(SearchResults searchResults) {

        if (searchResults == null) {
            return Collections.emptyList();
        }

        // Reads integer primary keys only. A search with no hits returns an empty list before any
        // field wrapper is built.
        List<Long> ids = searchResults.getResults().getIds().getIntId().getDataList();
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        SearchResultsWrapper searchResultsWrapper = new SearchResultsWrapper(searchResults.getResults());

        // Extract other fields
        List<?> knowledgeIds = searchResultsWrapper.getFieldWrapper("knowledgeId").getFieldData();
        List<FieldData> fieldsDataList = searchResults.getResults().getFieldsDataList();
        List<?> groupIds = null;
        // The groupId field is looked up by hand. For a collection without that field, groupIds
        // stays null and the chunks get no group id.
        for (FieldData fieldData : fieldsDataList) {
            if (fieldData.getFieldName().equals("groupId")) {
                groupIds = fieldData.getScalars().getLongData().getDataList();
                break;
            }
        }

        List<VectorResult> results = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            VectorResult result = new VectorResult();
            Chunk chunk = new Chunk();
            chunk.setId(ids.get(i));
            result.setChunk(chunk);
            // Score is the raw L2 distance returned by Milvus
            result.setScore(searchResults.getResults().getScores(i));
            chunk.setKnowledgeId((Long) knowledgeIds.get(i));
            if (groupIds != null) {
                chunk.setGroupId((Long) groupIds.get(i));
            }
            chunk.setEntityId(formId);
            // Set default metric type
            result.setSimilarityType(SimilarityType.L2.name());
            results.add(result);
        }

        // Sort by score in ascending order (smallest distance, most similar first)
        results.sort((r1, r2) -> Float.compare(r1.getScore(), r2.getScore()));

        // Set ranks based on sorted position
        for (int i = 0; i < results.size(); i++) {
            // Ranks are 1-based and follow the sorted order. For example, scores 0.4, 0.1, 0.9 get
            // ranks 2, 1, 3.
            results.get(i).setRank(i + 1);
        }
        return results;
    }

    /**
     * Converts list of VectorChunk to Milvus fields format.
     *
     * @param vectorChunks       list of vector chunks
     * @param newVersionCollection whether the collection has a groupId field
     * @return list of Milvus fields
     */
    public List<InsertParam.Field> toMilvusFields(List<VectorChunk> vectorChunks, boolean newVersionCollection) {
        List<Long> ids = new ArrayList<>(vectorChunks.size());
        List<String> chunkTypes = new ArrayList<>(vectorChunks.size());
        List<List<Float>> vectors = new ArrayList<>(vectorChunks.size());
        List<Long> knowledgeIds = new ArrayList<>(vectorChunks.size());
        List<Long> groupIds = new ArrayList<>(vectorChunks.size());

        for (VectorChunk vectorChunk : vectorChunks) {
            Chunk chunk = vectorChunk.getChunk();
            ids.add(chunk.getId());
            // A null chunk type is written as an empty string. Chunk types go into the "repoId"
            // field.
            chunkTypes.add(vectorChunk.getChunk().getChunkType() == null ? "" : vectorChunk.getChunk().getChunkType());
            vectors.add(vectorChunk.getVector());
            knowledgeIds.add(vectorChunk.getChunk().getKnowledgeId());
            // Group ids are always collected but are sent only when newVersionCollection is true.
            groupIds.add(vectorChunk.getChunk().getGroupId());
        }

        List<InsertParam.Field> fields = new ArrayList<>(3);
        // Field names must match the collection schema. Every list holds one entry per chunk, in
        // input order.
        fields.add(new InsertParam.Field("id", ids));
        fields.add(new InsertParam.Field("repoId", chunkTypes));
        fields.add(new InsertParam.Field("vector", vectors));
        fields.add(new InsertParam.Field("knowledgeId", knowledgeIds));
        if (newVersionCollection) {
            fields.add(new InsertParam.Field("groupId", groupIds));
        }
        return fields;
    }
}
