package stubs;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text terms for the stand-ins' word matching: each Han character is a term, and so is each run of
 * other letters or digits, lower-cased.
 */
public final class Terms {

    private static final Pattern TERM = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    private Terms() {
    }

    public static Set<String> of(String text) {
        Set<String> terms = new LinkedHashSet<>();
        Matcher matcher = TERM.matcher(text == null ? "" : text.toLowerCase());
        while (matcher.find()) {
            terms.add(matcher.group());
        }
        return terms;
    }

    /**
     * @return the share of the query's terms that the text holds, 0 to 1
     */
    public static float share(String query, String text) {
        Set<String> queryTerms = of(query);
        if (queryTerms.isEmpty()) {
            return 0f;
        }
        Set<String> textTerms = of(text);
        int found = 0;
        for (String term : queryTerms) {
            if (textTerms.contains(term)) {
                found++;
            }
        }
        return (float) found / queryTerms.size();
    }
}
