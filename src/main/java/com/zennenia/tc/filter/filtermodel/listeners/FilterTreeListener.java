/*
 * Saves a tree's selected ids before filtering, restores them afterward.
 */
package com.zennenia.tc.filter.filtermodel.listeners;

import java.util.List;

public interface FilterTreeListener {

    List<Integer> captureSelectedIds();
    void onFilterApplied(List<Integer> selectedIds, boolean hasFilter);
}
