package com.zennenia.tc.param.hw;

/**
 * Type of action that caused a change of the view state
 */
enum ActionType {
    /**
     * SELECT is the only action that leaves the table rows untouched; the others all lead to a
     * table reload.
     */
    UPDATE, ADD, REMOVE, SELECT, COMMIT, ROLLBACK
}
