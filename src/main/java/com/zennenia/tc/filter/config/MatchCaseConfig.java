/*
 * Declares how a filter's match-case flag is saved and restored.
 */
package com.zennenia.tc.filter.config;

public interface MatchCaseConfig {
    void saveMatchCaseState(boolean flag);
    boolean restoreMatchCaseState();
}
