package com.zennenia.tc.Integration.KeyGuard.KeyAuthTab;

import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;

import java.sql.ResultSet;

/**
 * A key authorisation rule (KR_KG_KEY_AUTH row of TYPE 'KEY_AUTH_RULE').
 */
public class KeyAuthOverviewData extends NamedOverviewData {

    /**
     * Creates an entry that is not read from a database row.
     */
    public KeyAuthOverviewData() {
    }

    public KeyAuthOverviewData(ResultSet resultSet) {
        super(resultSet);
    }
}
