package kd.ai.vdb;

import java.util.Map;

import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import stubs.Terms;

/**
 * Replacement for Kingdee's VDB client: a condition on a row. A matching row gets a score (smaller is
 * better): 0 for plain conditions, 1 - the share of the query's terms found for a text match.
 * The field "id", where a collection has none, is the primary key's part after its last "_".
 */
public abstract class Filter {

    /**
     * @return the row's score, or null when the row does not match
     */
    abstract Double match(Map<String, Object> row);

    public static Filter equal(String field, Object value) {
        return new Filter() {
            @Override
            Double match(Map<String, Object> row) {
                return String.valueOf(valueOf(row, field)).equals(String.valueOf(value)) ? 0d : null;
            }
        };
    }

    public static Filter in(String field, Object[] values) {
        Filter[] equals = new Filter[values.length];
        for (int i = 0; i < values.length; i++) {
            equals[i] = equal(field, values[i]);
        }
        return or(equals);
    }

    public static Filter and(Filter... filters) {
        return new Filter() {
            @Override
            Double match(Map<String, Object> row) {
                double score = 0;
                for (Filter filter : filters) {
                    Double s = filter == null ? Double.valueOf(0) : filter.match(row);
                    if (s == null) {
                        return null;
                    }
                    score += s;
                }
                return score;
            }
        };
    }

    /**
     * Both conditions; the first may be null.
     */
    public static Filter and1(Filter first, Filter second) {
        return and(first, second);
    }

    public static Filter or(Filter... filters) {
        return new Filter() {
            @Override
            Double match(Map<String, Object> row) {
                Double best = null;
                for (Filter filter : filters) {
                    Double s = filter.match(row);
                    if (s != null && (best == null || s < best)) {
                        best = s;
                    }
                }
                return best;
            }
        };
    }

    /**
     * Rows whose text field holds the text's terms: any of them when anyTerm, else all of them.
     * The score is weight * (1 - share of the terms found).
     */
    public static Filter textMatch(String field, String text, TokenizeType tokenizeType, boolean anyTerm, float weight) {
        return new Filter() {
            @Override
            Double match(Map<String, Object> row) {
                Object value = row.get(field);
                float share = Terms.share(text, value == null ? "" : value.toString());
                if (share == 0 || (!anyTerm && share < 1)) {
                    return null;
                }
                return (double) weight * (1 - share);
            }
        };
    }

    static Object valueOf(Map<String, Object> row, String field) {
        if (!row.containsKey(field) && "id".equals(field)) {
            String id = String.valueOf(row.get(IdFieldMeta.NAME));
            return id.substring(id.lastIndexOf('_') + 1);
        }
        return row.get(field);
    }
}
