package com.zennenia.tc.personal;

/**
 * Filter over personal item ids: true keeps the item with that id in a search result.
 */
public interface PersonalDataFilterId {
    /**
     * SearchFilter wraps one of these, and it must pass before the tree filter is tried.
     */
    boolean isFiltered(int empId);
}
