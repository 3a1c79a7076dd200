package com.zennenia.tc.Integration.KeyGuard.KeyAuthTab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.OverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * One element of a key authorisation rule: a key (or key list) and the time zone it is allowed
 * in (0 = none). Two elements are equal when key and time zone match, whatever their row IDs.
 */
public class KeyAuthRuleElementOverviewData extends OverviewData {

    private int keysId;
    private int tzId;

    public KeyAuthRuleElementOverviewData() {
    }

    public KeyAuthRuleElementOverviewData(ResultSet resultSet) {
        super(resultSet);
        try {
            keysId = resultSet.getInt("KEYS_ID");
            tzId = resultSet.getInt("TZ_ID");
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    public int getKeysId() {
        return keysId;
    }

    public void setKeysId(int keysId) {
        this.keysId = keysId;
    }

    public int getTzId() {
        return tzId;
    }

    public void setTzId(int tzId) {
        this.tzId = tzId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyAuthRuleElementOverviewData that)) return false;
        return keysId == that.keysId && tzId == that.tzId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keysId, tzId);
    }
}
