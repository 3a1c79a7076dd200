/*
 * Splits names and queries into runs of letters and digits and checks whether the query tokens
 * occur in order among the name tokens. compileQuery turns each query token into its own literal,
 * case-insensitive pattern, and tokenize records each name token with its offset in the input. The
 * boolean matches walks both lists greedily. findMatchingRanges builds prefix and suffix
 * reachability tables to find each name token that can take part in some full match, then merges
 * the character ranges of those hits for highlighting.
 */
package com.zennenia.tc.filter.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

/**
 * Utility for searching names by tokens.
 *
 * <p>Tokens are maximal sequences of letters and digits; anything else separates them. The query
 * tokens must match name tokens in the same order, while name tokens in between may be skipped.
 *
 * <p>All matching is case-insensitive. With whole-word matching a query token has to match a full
 * name token, otherwise it may occur anywhere inside a name token.
 */
@UtilityClass
public class NameMatcherUtil {

    /**
     * Unicode letters and digits, so "foo_bar-2" yields the tokens foo, bar and 2.
     */
    private final Pattern TOKEN_PATTERN = Pattern.compile("[\\p{L}\\p{N}]+");
    /**
     * UNICODE_CASE is needed because CASE_INSENSITIVE alone only folds US-ASCII letters.
     */
    private final int CASE_INSENSITIVE_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    public SearchQuery compileQuery(String query, boolean wholeWordsOnly) {
        if (query == null || query.isBlank()) {
            // An empty query never matches and never produces highlight ranges.
            return new SearchQuery(List.of(), wholeWordsOnly);
        }

        List<SearchToken> tokens = new ArrayList<>();
        Matcher matcher = TOKEN_PATTERN.matcher(query);
        while (matcher.find()) {
            // Quoting makes the token match literally instead of as regex syntax.
            Pattern pattern = Pattern.compile(Pattern.quote(matcher.group()), CASE_INSENSITIVE_FLAGS);
            tokens.add(new SearchToken(pattern));
        }
        return new SearchQuery(tokens, wholeWordsOnly);
    }

    public List<StringToken> tokenize(String input) {
        // Input made only of punctuation is not blank, but the loop still yields an empty list for
        // it.
        if (input.isBlank()) {
            return List.of();
        }

        List<StringToken> tokens = new ArrayList<>();
        Matcher matcher = TOKEN_PATTERN.matcher(input);
        while (matcher.find()) {
            // The start offset is later added to in-token match positions to map them back onto
            // the input.
            tokens.add(new StringToken(matcher.group(), matcher.start()));
        }
        return List.copyOf(tokens);
    }

    public boolean matches(List<StringToken> stringTokens, SearchQuery searchQuery) {
        // Each query token uses up a distinct name token, so a name with fewer tokens cannot
        // match.
        if (searchQuery.isEmpty() || stringTokens.size() < searchQuery.tokens().size()) {
            return false;
        }

        // Each query token takes the first matching name token at or after namePosition. Taking
        // the earliest match leaves the most tokens for the rest of the query, so the greedy
        // choice loses no match.
        int namePosition = 0;
        for (SearchToken searchToken : searchQuery.tokens()) {
            while (namePosition < stringTokens.size()
                    && !matchesToken(stringTokens.get(namePosition), searchToken, searchQuery.wholeWords())) {
                namePosition++;
            }
            if (namePosition == stringTokens.size()) {
                return false;
            }
            // Moves past the used token so the next query token cannot reuse it.
            namePosition++;
        }

        return true;
    }

    public boolean matches(@Nullable String input, @Nullable String query, boolean wholeWordsOnly) {
        if (input == null) return false;
        // Compile the query in normalized form
        SearchQuery searchQuery = compileQuery(query, wholeWordsOnly);
        // Tokenize the input to match it with the compiled query
        List<StringToken> stringTokens = tokenize(input);

        return matches(stringTokens, searchQuery);
    }

    public List<TextRange> findMatchingRanges(String input, SearchQuery searchQuery) {
        List<StringToken> stringTokens = tokenize(input);
        int querySize = searchQuery.tokens().size();
        int nameSize = stringTokens.size();

        if (querySize == 0 || nameSize < querySize) {
            return List.of();
        }

        boolean[][] tokenMatches = createTokenMatchMatrix(stringTokens, searchQuery);
        boolean[][] prefixMatches = createPrefixMatchMatrix(tokenMatches, querySize, nameSize);
        // This corner is true exactly when the whole query fits in order, which is the same test
        // the greedy matches method makes.
        if (!prefixMatches[querySize][nameSize]) {
            return List.of();
        }

        boolean[][] suffixMatches = createSuffixMatchMatrix(tokenMatches, querySize, nameSize);
        List<TextRange> ranges = new ArrayList<>();

        // If a matched query token is reachable from the left and can complete the remaining
        // query, then every occurrence of that matched token contributes to a valid full match
        for (int queryPosition = 0; queryPosition < querySize; queryPosition++) {
            for (int namePosition = 0; namePosition < nameSize; namePosition++) {
                // For example, take query "a b" and name "a b a". The last "a" is reachable, but
                // nothing is left after it for "b", so suffixMatches[1][3] is false and that "a"
                // is not highlighted.
                if (prefixMatches[queryPosition][namePosition]
                        && tokenMatches[queryPosition][namePosition]
                        && suffixMatches[queryPosition + 1][namePosition + 1]) {
                    addTokenRanges(ranges, stringTokens.get(namePosition),
                            searchQuery.tokens().get(queryPosition), searchQuery.wholeWords());
                }
            }
        }
        return mergeRanges(ranges);
    }

    /**
     * result[i][j] tells whether query token i matches name token j.
     */
    private boolean[][] createTokenMatchMatrix(List<StringToken> stringTokens, SearchQuery query) {
        boolean[][] result = new boolean[query.tokens().size()][stringTokens.size()];
        for (int i = 0; i < query.tokens().size(); i++) {
            for (int j = 0; j < stringTokens.size(); j++) {
                result[i][j] = matchesToken(stringTokens.get(j), query.tokens().get(i), query.wholeWords());
            }
        }
        return result;
    }

    /**
     * result[i][j] tells whether the first i query tokens fit in order within the first j name
     * tokens. Row 0 is all true because an empty prefix always fits. Each cell either skips name
     * token j-1 or uses it for query token i-1.
     */
    private boolean[][] createPrefixMatchMatrix(boolean[][] tokenMatches, int querySize, int nameSize) {
        boolean[][] result = new boolean[querySize + 1][nameSize + 1];
        for (int j = 0; j <= nameSize; j++) {
            result[0][j] = true;
        }
        for (int i = 1; i <= querySize; i++) {
            for (int j = 1; j <= nameSize; j++) {
                result[i][j] = result[i][j - 1] || (result[i - 1][j - 1] && tokenMatches[i - 1][j - 1]);
            }
        }
        return result;
    }

    /**
     * result[i][j] tells whether query tokens from i onward fit in order within name tokens from j
     * onward. The last row is all true because an empty suffix always fits.
     */
    private boolean[][] createSuffixMatchMatrix(boolean[][] tokenMatches, int querySize, int nameSize) {
        boolean[][] result = new boolean[querySize + 1][nameSize + 1];
        for (int j = 0; j <= nameSize; j++) {
            result[querySize][j] = true;
        }
        for (int i = querySize - 1; i >= 0; i--) {
            for (int j = nameSize - 1; j >= 0; j--) {
                result[i][j] = result[i][j + 1]
                        || (tokenMatches[i][j] && result[i + 1][j + 1]);
            }
        }
        return result;
    }

    private boolean matchesToken(StringToken stringToken, SearchToken searchToken, boolean wholeWordsOnly) {
        var matcher = searchToken.pattern().matcher(stringToken.text());
        // With whole words the pattern must cover the entire token, otherwise any occurrence
        // inside it counts.
        return wholeWordsOnly ? matcher.matches() : matcher.find();
    }

    private void addTokenRanges(List<TextRange> ranges, StringToken stringToken, SearchToken searchToken, boolean wholeWordsOnly) {
        Matcher matcher = searchToken.pattern().matcher(stringToken.text());
        if (wholeWordsOnly) {
            if (matcher.matches()) {
                ranges.add(new TextRange(stringToken.start() + matcher.start(),
                        stringToken.start() + matcher.end()));
            }
            return;
        }

        int searchFrom = 0;
        // find(int) resets the matcher and throws past the text length, hence the bound check.
        while (searchFrom <= stringToken.text().length() && matcher.find(searchFrom)) {
            ranges.add(new TextRange(stringToken.start() + matcher.start(),
                    stringToken.start() + matcher.end()));
            // Restarting one character after each match start finds overlapping hits, e.g. "aa" in
            // "aaa" gives 0-2 and 1-3.
            searchFrom = matcher.start() + 1;
        }
    }

    private List<TextRange> mergeRanges(List<TextRange> ranges) {
        if (ranges.isEmpty()) {
            return List.of();
        }

        // Sorting by start lets one pass merge each range into its predecessor.
        ranges.sort(Comparator.comparingInt(TextRange::start));
        List<TextRange> merged = new ArrayList<>();
        for (TextRange range : ranges) {
            if (merged.isEmpty()) {
                merged.add(range);
                continue;
            }

            TextRange previous = merged.get(merged.size() - 1);
            // Ranges that overlap or touch merge because end is exclusive, e.g. 0-2 and 2-4 become
            // 0-4.
            if (range.start() <= previous.end()) {
                merged.set(merged.size() - 1, new TextRange(previous.start(),
                        Math.max(previous.end(), range.end())));
            } else {
                merged.add(range);
            }
        }
        return List.copyOf(merged);
    }

    public record SearchToken(Pattern pattern) {
    }

    /**
     * The start field is the offset of the text within the tokenized input.
     */
    public record StringToken(String text, int start) {
    }

    public record SearchQuery(List<SearchToken> tokens, boolean wholeWords) {
        public SearchQuery {
            // List.copyOf makes tokens unmodifiable and rejects null elements.
            tokens = List.copyOf(tokens);
        }

        public boolean isEmpty() {
            return tokens.isEmpty();
        }
    }

    /**
     * Offsets into the input, with start inclusive and end exclusive.
     */
    public record TextRange(int start, int end) {
    }
}
