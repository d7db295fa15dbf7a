package kd.ai.vdb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.ServerFeatures;

/**
 * Replacement for Kingdee's VDB client: an in-memory vector database. Rows are kept by their "_id",
 * taken as text (a second insert of an id replaces the row). Search ranks rows by cosine distance
 * (1 - cosine similarity, nearest first); results hold the selected fields, "_id" and "_score".
 */
public class VDBClient {

    private final Map<String, Collection> collections = new ConcurrentHashMap<>();

    private static class Collection {
        private final CollectionMeta meta;
        private final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();

        Collection(CollectionMeta meta) {
            this.meta = meta;
        }
    }

    public void init(VDBClientConfig config) {
    }

    public void close() {
    }

    public Set<ServerFeatures> getFeatures() {
        return EnumSet.of(ServerFeatures.VECTOR_SEARCH, ServerFeatures.KEYWORD_SEARCH);
    }

    public boolean existsCollection(String name) {
        return collections.containsKey(name);
    }

    public void createCollection(CollectionMeta meta) {
        CollectionMeta copy = new CollectionMeta();
        copy.setName(meta.getName());
        for (FieldMeta field : meta.getFields()) {
            copy.addField(field);
        }
        collections.putIfAbsent(meta.getName(), new Collection(copy));
    }

    public CollectionMeta queryMeta(String name) {
        Collection collection = collections.get(name);
        return collection == null ? null : collection.meta;
    }

    public void appendFields(String name, FieldMeta[] fields) {
        Collection collection = get(name);
        synchronized (collection) {
            for (FieldMeta field : fields) {
                if (!collection.meta.contains(field.getName())) {
                    collection.meta.addField(field);
                }
            }
        }
    }

    public void dropCollection(String name) {
        collections.remove(name);
    }

    public long count(String name) {
        Collection collection = get(name);
        synchronized (collection) {
            return collection.rows.size();
        }
    }

    public void insert(CollectionData data) {
        Collection collection = get(data.getMeta().getName());
        FieldMeta[] fields = data.getMeta().getFields();
        synchronized (collection) {
            for (Object[] values : data.getData()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    row.put(fields[i].getName(), values[i]);
                }
                collection.rows.put(String.valueOf(row.get(IdFieldMeta.NAME)), row);
            }
        }
    }

    public void delete(String name, Object[] ids) {
        Collection collection = get(name);
        synchronized (collection) {
            for (Object id : ids) {
                collection.rows.remove(String.valueOf(id));
            }
        }
    }

    public void delete(String name, Filter filter) {
        Collection collection = get(name);
        synchronized (collection) {
            collection.rows.values().removeIf(row -> filter.match(row) != null);
        }
    }

    public void deleteAll(String name) {
        Collection collection = get(name);
        synchronized (collection) {
            collection.rows.clear();
        }
    }

    public CollectionData search(String name, String vectorField, double[] vector, int topk, String[] selectFields) {
        return search(name, vectorField, vector, topk, selectFields, null);
    }

    public CollectionData search(String name, String vectorField, double[] vector, int topk, String[] selectFields, Filter filter) {
        List<Object[]> scored = new ArrayList<>();
        for (Map<String, Object> row : rows(name, filter)) {
            Object stored = row.get(vectorField);
            if (stored instanceof double[]) {
                scored.add(new Object[]{row, cosineDistance(vector, (double[]) stored)});
            }
        }
        scored.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        return result(name, scored.subList(0, Math.min(topk, scored.size())), selectFields);
    }

    public CollectionData query(String name, int top, String[] selectFields) {
        return query(new QueryParameters(name, top, selectFields));
    }

    public CollectionData query(String name, int limit, int offset, String[] selectFields) {
        return query(new QueryParameters(name, offset, limit, selectFields));
    }

    /**
     * The rows that meet the filter, best score first (insertion order among equals), from offset, at most limit.
     */
    public CollectionData query(QueryParameters parameters) {
        List<Object[]> scored = new ArrayList<>();
        Filter filter = parameters.getFilter();
        for (Map<String, Object> row : rows(parameters.getCollectionName(), filter)) {
            scored.add(new Object[]{row, filter == null ? 0d : filter.match(row)});
        }
        scored.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        int from = Math.min(parameters.getOffset(), scored.size());
        int to = Math.min(from + parameters.getLimit(), scored.size());
        return result(parameters.getCollectionName(), scored.subList(from, to), parameters.getSelectFields());
    }

    private Collection get(String name) {
        Collection collection = collections.get(name);
        if (collection == null) {
            throw new IllegalArgumentException("collection not exists: " + name);
        }
        return collection;
    }

    private List<Map<String, Object>> rows(String name, Filter filter) {
        Collection collection = get(name);
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (collection) {
            for (Map<String, Object> row : collection.rows.values()) {
                if (filter == null || filter.match(row) != null) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private CollectionData result(String name, List<Object[]> scoredRows, String[] selectFields) {
        CollectionMeta collectionMeta = get(name).meta;
        CollectionMeta meta = new CollectionMeta();
        meta.setName(name);
        meta.addField(new IdFieldMeta());
        for (String field : selectFields) {
            if (collectionMeta.contains(field) && !meta.contains(field)) {
                meta.addField(collectionMeta.getField(field));
            }
        }
        meta.addScoreField();
        FieldMeta[] fields = meta.getFields();
        CollectionData data = new CollectionData(meta, scoredRows.size());
        for (Object[] scored : scoredRows) {
            Map<?, ?> row = (Map<?, ?>) scored[0];
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length - 1; i++) {
                values[i] = row.get(fields[i].getName());
            }
            values[fields.length - 1] = scored[1];
            data.append(values);
        }
        return data;
    }

    private static double cosineDistance(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("vector dimension " + a.length + " != " + b.length);
        }
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 1 : 1 - dot / Math.sqrt(normA * normB);
    }
}
