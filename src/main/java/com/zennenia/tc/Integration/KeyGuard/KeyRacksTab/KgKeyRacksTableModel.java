package com.zennenia.tc.Integration.KeyGuard.KeyRacksTab;

import com.zennenia.tc.Integration.KeyGuard.KgUtils;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Key racks: name and connection status (offline while none is known).
 */
public class KgKeyRacksTableModel extends NamedOverviewTableModel<KgKeyRackOverviewData> {

    public KgKeyRacksTableModel(List<KgKeyRackOverviewData> list) {
        super(list, "KgKeyRacks", 2);
    }

    @Override
    protected Object getOtherValue(KgKeyRackOverviewData row, int columnIndex) {
        // A null status is shown as OFFLINE, so the status column never holds a null.
        return row.getStatus() == null ? KgUtils.CONNECTION_STATUS.OFFLINE : row.getStatus();
    }
}
