/*
 * Declares how a filter's history list is saved and restored.
 */
package com.zennenia.tc.filter.config;

import java.util.List;

public interface HistoryConfig {
    void saveHistoryState(List<String> history);
    List<String> restoreHistoryState();
}
