package com.zennenia.tc.tools;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds the parenthesised value lists that the SQL text of the callers splices after IN / NOT IN.
 * The lists are not bound as parameters, so only ids and values quoted by the caller (or by
 * toStringOfStrings) go in. An empty collection gives "()", which is not valid SQL: callers check
 * for an empty set first.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * (1,2,3) from the ids in iteration order.
     */
    public static String toIdString(Collection<?> ids) {
        return toIdString(ids, Function.identity());
    }

    /**
     * The mapper gives the text of each element, e.g. an id or a value the caller has quoted.
     */
    public static <T> String toIdString(Collection<? extends T> items, Function<? super T, ?> mapper) {
        // Each element goes through String.valueOf, so a null from the mapper is written as null.
        // For ids [3, 7] the result is (3,7), with no spaces.
        return items.stream()
                .map(item -> String.valueOf(mapper.apply(item)))
                .collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * ('a','b') with each value as an SQL string literal; single quotes are doubled.
     */
    public static String toStringOfStrings(Collection<String> values) {
        // For example, O'Brien becomes 'O''Brien' in the list.
        return toIdString(values, value -> "'" + value.replace("'", "''") + "'");
    }
}
