package com.zennenia.tc.hw;

/**
 * Receives notice from the tree when its selection changes.
 */
public interface HwSelectionListener
{
    // Called when selection has been changed
    void selectionChanged(HwDataItem xItem);
}
