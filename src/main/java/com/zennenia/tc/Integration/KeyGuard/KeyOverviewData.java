package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A key of a rack (KR_KEYS row of TYPE 'KG_KEY') with its room number.
 */
public class KeyOverviewData extends NamedOverviewData {

    private String room;

    public KeyOverviewData(ResultSet resultSet) {
        super(resultSet);
        try {
            // If this read fails, the exception is logged and room stays null, while the ID and
            // name read by the superclass are kept.
            room = resultSet.getString("KG_ROOM_NUMBER");
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    public String getRoom() {
        return room;
    }
}
