/*
 * Declares how a filter's whole-words flag is saved and restored.
 */
package com.zennenia.tc.filter.config;

public interface WholeWordsConfig {
    void saveWholeWordsState(boolean flag);
    boolean restoreWholeWordsState();
}
