package com.zennenia.tc.Integration.KeyGuard.Personal;

import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Key racks of an employee: name and vendor.
 */
public class KeyRacksTableModel extends NamedOverviewTableModel<KeyRackOverviewData> {

    public KeyRacksTableModel(List<KeyRackOverviewData> list) {
        super(list, "PersonalKeyRacks", 2);
    }

    @Override
    protected Object getOtherValue(KeyRackOverviewData row, int columnIndex) {
        // Ignores columnIndex: any column that reaches here shows the vendor, which may be null.
        return row.getVendor();
    }
}
