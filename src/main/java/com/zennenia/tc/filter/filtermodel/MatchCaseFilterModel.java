/*
 * Toggle for case-sensitive matching in a filter model.
 */
package com.zennenia.tc.filter.filtermodel;

public interface MatchCaseFilterModel {
    void setMatchCaseSelected(boolean selected);
}
