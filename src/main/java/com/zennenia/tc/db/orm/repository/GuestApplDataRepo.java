/*
 * Reads guest application data through the inherited executeQuery, which gets a connection and
 * returns what the lambda returns. One method joins an application's people with the application
 * row; the other reads the application's QR_AFTER_APPROVAL flag.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.guestmngtab.GuestApplData;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GuestApplDataRepo extends Repository {

    public Optional<List<GuestApplData>> getGuestApplDataByID(int applId)
    {
        return executeQuery(connection -> {
            // The inner join gives one row per person, and each row carries the application
            // columns, so an application with no people gives no rows.
            String query = "SELECT APPL_ID, OWNER_ID, COMETO_ID, VISIT_PURPOSE, VISIT_PLACE_NAME, QR_AFTER_APPROVAL, NUMBER, STATUS, " +
                    "CREATEDTIME, PERIOD_BEGIN, PERIOD_END, GSTAPPL.COMMENT AS APPL_COMMENT, GSTAPPL_PEOPLE.ID AS PERSON_ID, NAME, EMP_ID, BIRTHDATE, DOCTYPE," +
                    "DOCNAME,DOCNUMBER,GSTAPPL_PEOPLE.COMMENT AS PERSON_COMMENT, EMAIL FROM GSTAPPL_PEOPLE INNER JOIN GSTAPPL ON GSTAPPL_PEOPLE.APPL_ID=GSTAPPL.ID WHERE APPL_ID = ?";
            ResultSet resultSet = connection.query(query, applId);
            List<GuestApplData> guestApplData = new ArrayList<>();
            if (resultSet != null)
            {
                while(resultSet.next())
                {
                    guestApplData.add(new GuestApplData(resultSet));
                }
                // An application with no rows still gives a present Optional holding an empty
                // list; only a null result set gives an empty Optional.
                return Optional.of(guestApplData);
            }
            return Optional.empty();
        });
    }

    public boolean getAutoQrCodeByApplId(int id)
    {
        return executeQuery(connection -> {
            String query = "SELECT QR_AFTER_APPROVAL FROM GSTAPPL WHERE ID=?";
            ResultSet resultSet = connection.query(query, id);
            if (resultSet.next())
            {
                // Any positive value counts as true, and a missing application gives false.
                return resultSet.getInt("QR_AFTER_APPROVAL") > 0;
            }
            return false;
        });
    }

    @Override
    public Class<?> getType() {
        return GuestApplDataRepo.class;
    }
}
