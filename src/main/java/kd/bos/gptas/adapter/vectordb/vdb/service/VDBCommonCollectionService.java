/*
 * Keeps each form's chunks in one collection shared by every form with the same embedding and
 * dimension, named KM_COLLECTION_<embedding>_<dimension>. The per-form name in collectionName is
 * not the storage location but a tag. It is prefixed to each row id, written to an extra column,
 * and used to filter searches and deleteAll, so forms sharing the collection see and remove only
 * their own rows.
 */
package kd.bos.gptas.adapter.vectordb.vdb.service;

import java.util.List;

import kd.ai.vdb.Filter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.bos.gptas.adapter.vectordb.vdb.client.VDBClientWrapper;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

class VDBCommonCollectionService extends VDBService {
    private static final String KM_COLLECTION = "KM_COLLECTION";


    public VDBCommonCollectionService(VDBClientWrapper vdbClient, String formId) {
        super(vdbClient, formId);
    }
    @Override
    protected String getCollectionName() {
        return KM_COLLECTION + "_"+vdbClient.getEmbeddingName()+"_"+vdbClient.getDimension();
    }
    @Override
    protected String getIDPrefix() {
        // The converter receives the per-form name as prefix, matching the ids written by
        // createRowData.
        return collectionName;
    }

    @Override
    protected CollectionMeta buildCollectionMeta(String collectionName) {
        CollectionMeta collectionMeta = super.buildCollectionMeta(collectionName);
        // The base schema is named after the per-form name, so it is renamed to the shared
        // collection here.
        collectionMeta.setName(getCollectionName());
        // Added last so it lines up with the value createRowData appends at the end of each row.
        collectionMeta.addField(new FieldMeta(COLLECTION_NAME, DataType.STRING));
        return collectionMeta;
    }
    @Override
    protected List<Filter> getFilterList(VectorQuery query) {
        List<Filter> filters = super.getFilterList(query);
        filters.add(Filter.equal(COLLECTION_NAME, collectionName));
        return filters;
    }
    @Override
    protected void doDelete(List<Long> chunkIds) {
        Object[] idArray = new Object[chunkIds.size()];
        for (int i = 0; i < chunkIds.size(); i++) {
            // Must match the id format of createRowData, e.g. prefix KM_1_f_e and chunk 42 give
            // KM_1_f_e_42.
            idArray[i] = collectionName+"_"+chunkIds.get(i);
        }
        vdbClient.delete(getCollectionName(), idArray);
    }

    @Override
    protected Object[] createRowData(VectorChunk chunk) {
        Object[] row = super.createRowData(chunk);
        row[0] = collectionName+"_"+row[0];
        Object[] newRow = new Object[row.length+1];
        System.arraycopy(row, 0, newRow, 0, row.length);
        newRow[row.length] = collectionName;
        return newRow;
    }

    @Override
    public void deleteAll(String entityId) {
        // Removes only rows tagged with this form's name, not the shared collection.
        Filter filter = Filter.equal(COLLECTION_NAME, collectionName);
        vdbClient.delete(getCollectionName(), filter);
    }
}
