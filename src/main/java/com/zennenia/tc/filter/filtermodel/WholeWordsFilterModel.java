/*
 * Toggle for matching only whole words in a filter model.
 */
package com.zennenia.tc.filter.filtermodel;

public interface WholeWordsFilterModel {
    void setWholeWordsSelected(boolean selected);
}
