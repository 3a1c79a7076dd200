package com.zennenia.tc.Integration.KeyGuard.KeyListsTab;

import com.zennenia.tc.Integration.KeyGuard.KeyListOverviewData;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Key lists by name.
 */
public class KeyListsTableModel extends NamedOverviewTableModel<KeyListOverviewData> {

    public KeyListsTableModel(List<KeyListOverviewData> list) {
        // Only the name column exists, so getOtherValue is never called for this model.
        super(list, "KeyLists", 1);
    }
}
