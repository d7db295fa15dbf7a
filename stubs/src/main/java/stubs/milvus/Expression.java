/*
 * Builds a row predicate by splitting on top-level and, stripping outer parentheses, and matching
 * in or >; unlike Milvus, it has no or, not, ==, < or &&.
 */
package stubs.milvus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in Milvus server's filter expressions: {@code field in [v, ..]} (numbers or quoted strings),
 * {@code field > n}, and parenthesised terms joined by {@code and}. An empty expression takes every row.
 */
final class Expression {

    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s+\\[(.*)]", Pattern.DOTALL);
    private static final Pattern GREATER = Pattern.compile("(\\w+)\\s*>\\s*(-?[\\d.]+)");

    private Expression() {
    }

    static Predicate<Map<String, Object>> parse(String expr) {
        String text = expr == null ? "" : expr.trim();
        if (text.isEmpty()) {
            return row -> true;
        }
        List<String> terms = splitTopLevel(text, " and ");
        if (terms.size() > 1) {
            Predicate<Map<String, Object>> all = row -> true;
            for (String term : terms) {
                all = all.and(parse(term));
            }
            return all;
        }
        if (text.startsWith("(") && text.endsWith(")")) {
            return parse(text.substring(1, text.length() - 1));
        }
        Matcher in = IN.matcher(text);
        if (in.matches()) {
            String field = in.group(1);
            Set<String> values = new HashSet<>();
            for (String value : splitTopLevel(in.group(2), ",")) {
                values.add(literal(value.trim()));
            }
            return row -> values.contains(String.valueOf(row.get(field)));
        }
        Matcher greater = GREATER.matcher(text);
        if (greater.matches()) {
            String field = greater.group(1);
            double bound = Double.parseDouble(greater.group(2));
            return row -> row.get(field) instanceof Number && ((Number) row.get(field)).doubleValue() > bound;
        }
        throw new IllegalArgumentException("unsupported expression: " + expr);
    }

    private static String literal(String value) {
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return value;
    }

    /**
     * Splits on the separator where it stands outside brackets, parentheses and quotes.
     */
    private static List<String> splitTopLevel(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (depth == 0 && text.startsWith(separator, i)) {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
