package kd.ai.vdb;

/**
 * Replacement for Kingdee's VDB client: what a query asks for.
 */
public class QueryParameters {

    private final String collectionName;
    private final int offset;
    private final int limit;
    private final String[] selectFields;
    private Filter filter;

    public QueryParameters(String collectionName, int limit, String[] selectFields) {
        this(collectionName, 0, limit, selectFields);
    }

    public QueryParameters(String collectionName, int offset, int limit, String[] selectFields) {
        this.collectionName = collectionName;
        this.offset = offset;
        this.limit = limit;
        this.selectFields = selectFields;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public Filter getFilter() {
        return filter;
    }
}
