package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

import java.util.List;

/**
 * Elements of a key list: name and kind (key list or key).
 */
public class KeysElementsTableModel extends NamedOverviewTableModel<KeyElementOverviewData> {

    public KeysElementsTableModel(List<KeyElementOverviewData> list) {
        super(list, "KeyListElements", 2);
    }

    @Override
    protected Object getOtherValue(KeyElementOverviewData row, int columnIndex) {
        // The kind column holds a localized label, not the boolean, so the cell text depends on
        // the current language strings.
        return row.isKeyList() ? Common.getStr("KeyGuard.KeyList.Name") : Common.getStr("KeyGuard.Key.Name");
    }
}
