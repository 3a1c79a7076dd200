package com.zennenia.tc.Integration.KeyGuard.KeyRacksTab;

import com.zennenia.tc.Integration.KeyGuard.KeyOverviewData;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Keys of a rack: name and room number.
 */
public class KeysTableModel extends NamedOverviewTableModel<KeyOverviewData> {

    public KeysTableModel(List<KeyOverviewData> list) {
        super(list, "Keys", 2);
    }

    @Override
    protected Object getOtherValue(KeyOverviewData row, int columnIndex) {
        // Column 1 is the only column besides the name, so columnIndex needs no check.
        return row.getRoom();
    }
}
