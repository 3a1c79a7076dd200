package com.zennenia.tc.rules;

import java.util.ArrayList;

/**
 * Receives the current rule selection; the list may be null or empty.
 */
public interface RuleSelectionListener {
    void selectionChanged(ArrayList<RuleOverview> xSelections);
}
