package com.zennenia.tc.Integration.KeyGuard;

import java.sql.ResultSet;

/**
 * A holiday of a key rack (KR_KG_HOLIDAYS row).
 */
public class HolidayOverviewData extends NamedOverviewData {

    /**
     * Row columns are read by NamedOverviewData; HolidaysTablePanel selects ID and NAME for it.
     */
    public HolidayOverviewData(ResultSet resultSet) {
        super(resultSet);
    }
}
