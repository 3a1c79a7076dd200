package com.zennenia.tc.Integration.KeyGuard.HolidaysTab;

import com.zennenia.tc.Integration.KeyGuard.HolidayOverviewData;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewTableModel;

import java.util.List;

/**
 * Holidays by name.
 */
public class HolidaysTableModel extends NamedOverviewTableModel<HolidayOverviewData> {

    public HolidaysTableModel(List<HolidayOverviewData> list) {
        // The caller's list is passed on; HolidaysTablePanel refills that same list and then fires
        // the change.
        super(list, "Holidays", 1);
    }
}
