/*
 * Holds one person row of the search result table, ordered by name using case-sensitive String
 * comparison.
 */
package com.zennenia.tc.misc.personalsearchtab;

public class SearchResultItem implements Comparable<SearchResultItem> {
    public int id;
    public int parentId;
    public String name;
    public String pos;
    public String depName;

    @Override
    public int compareTo(SearchResultItem o) {
        return name.compareTo(o.name);
    }
}
