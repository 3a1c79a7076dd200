/*
 * On MySQL only, widens SEC_PROFILE.DESCRIPTION to mediumtext with the UTF8 charset without losing
 * existing text. It reads every row's ID and DESCRIPTION into memory, runs the ALTER, then writes
 * each saved description back by ID. The order matters: all rows are captured before the column is
 * changed. Any other DBMS returns at once without touching the connection.
 */
package com.zennenia.tc.adminui.dbservice.customupdate350;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Converts DESCRIPTION in SEC_PROFILE (mysql only) to mediumtext with UTF8 charset.
 * The content is saved, the column is modified and the content is restored.
 */


public class CustomUpdate350 {

    /**
     * Snapshot of one row taken before the ALTER. The description is read as raw bytes and decoded
     * as UTF-8, so the restore step writes it back as a Java string.
     */
    private static class ProfileDescription {
        public final int id;
        public final String description;

        public ProfileDescription(ResultSet resultSet) throws SQLException {
            this.id = resultSet.getInt("ID");

            byte[] descriptionBytes = null;

            try
            {
                // ResultSet::getBytes can throw NPE here; treated as an empty description.
                descriptionBytes = resultSet.getBytes("DESCRIPTION");
            }
            catch (NullPointerException ignored) {}

            // A NULL column and the caught exception both end as "", so the restore writes an
            // empty string rather than NULL.
            if (descriptionBytes != null)
                description = new String(descriptionBytes, StandardCharsets.UTF_8);
            else
                description = "";
        }
    }

    public static void execute(SqlConnection connection) throws SQLException {
        SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();

        if (!dbms.isMysql())
            return;

        // There is no WHERE clause, so every profile is buffered, and the loop reads the result
        // set to its end before the schema change.
        ResultSet resultSet = connection.query("SELECT ID, DESCRIPTION FROM SEC_PROFILE");

        ArrayList<ProfileDescription> data = new ArrayList<>();

        while (resultSet.next())
            data.add(new ProfileDescription(resultSet));

        // Runs only after the data list is complete; the loop below then writes each buffered row
        // back by ID.
        connection.update("ALTER TABLE `SEC_PROFILE` MODIFY `DESCRIPTION` mediumtext CHARACTER SET UTF8");

        for (ProfileDescription item : data)
            connection.update("UPDATE SEC_PROFILE SET DESCRIPTION = ? WHERE ID = ?", item.description, item.id);
    }
}
