package com.zennenia.tc.Integration.KeyGuard;

import java.sql.ResultSet;

/**
 * A time zone of a key rack (KR_KG_TZ row of TYPE 'TIMEZONE'); shown by its name in combo boxes.
 */
public class TzOverviewData extends NamedOverviewData {

    public TzOverviewData() {
    }

    /**
     * Fields come from the current row of resultSet; the caller moves the cursor.
     */
    public TzOverviewData(ResultSet resultSet) {
        super(resultSet);
    }
}
