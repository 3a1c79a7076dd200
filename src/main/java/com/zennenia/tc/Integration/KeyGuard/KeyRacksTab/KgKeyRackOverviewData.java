package com.zennenia.tc.Integration.KeyGuard.KeyRacksTab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KgUtils;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A KeyGuard key rack (KR_DEVICES row) with its IP address and its last known connection status
 * (null until the server has reported one).
 */
public class KgKeyRackOverviewData extends NamedOverviewData {

    private String ip;
    /**
     * Not read from the result set. It stays null until setStatus is called.
     */
    private KgUtils.CONNECTION_STATUS status;

    /**
     * Builds a row with ID 0 and no name, IP or status, for callers that fill the fields
     * themselves.
     */
    public KgKeyRackOverviewData() {
    }

    public KgKeyRackOverviewData(ResultSet resultSet) {
        super(resultSet);
        try {
            ip = resultSet.getString("KG_IP");
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    public String getIp() {
        return ip;
    }

    public KgUtils.CONNECTION_STATUS getStatus() {
        return status;
    }

    public void setStatus(KgUtils.CONNECTION_STATUS status) {
        this.status = status;
    }
}
