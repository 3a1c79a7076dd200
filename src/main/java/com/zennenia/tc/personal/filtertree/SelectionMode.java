package com.zennenia.tc.personal.filtertree;

/**
 * Result of getSelectionMode; the partial values only ever come from nodes that have children.
 */
public enum SelectionMode {
    NOT_SELECTED,
    SELECTED,
    /// Some children items are selected and some not.
    PART_SELECTED,
    /// Item is auto-added but some children items are not selected.
    PART_SELECTED_WITH_AUTO,
}
