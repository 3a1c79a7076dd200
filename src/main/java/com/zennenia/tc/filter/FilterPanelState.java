package com.zennenia.tc.filter;

/**
 * Which parts a FilterPanel gets from FilterPanelPresenter.of: the placeholder text and one flag per
 * optional part. Without the search history the field shows a plain search icon.
 */
public record FilterPanelState(String placeholder,
                               boolean searchHistory,
                               boolean matchCase,
                               boolean wholeWords,
                               boolean countShowCount,
                               boolean additionalFilter,
                               boolean additionalFilterReset,
                               boolean clearButton) {
}
