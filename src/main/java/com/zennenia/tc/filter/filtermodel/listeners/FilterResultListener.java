/*
 * Callback receiving each applied filter result and changes in the loading state.
 */
package com.zennenia.tc.filter.filtermodel.listeners;

import com.zennenia.tc.filter.filtermodel.FilterResultViewData;

public interface FilterResultListener {

    void onFilterApplied(FilterResultViewData result);
    void onLoadingChanged(boolean isLoading);
}
