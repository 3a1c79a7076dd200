package com.zennenia.tc.Integration.KeyGuard.KeyAuthTab;

import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Key authorisation rules by name.
 */
public class KeyAuthTableModel extends NamedOverviewTableModel<KeyAuthOverviewData> {

    public KeyAuthTableModel(List<KeyAuthOverviewData> list) {
        super(list, "KeyAuth", 1);
    }
}
