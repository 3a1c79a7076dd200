/*
 * Reads every RULEDEPS row's ID and NAME into memory, turning the raw NAME bytes into a String
 * with Common.bytesToStr. It then changes NAME to a UTF8 CHAR(255) column and writes each name
 * back by ID. The rows must be buffered before the ALTER so the values taken are the
 * pre-conversion bytes.
 */
package com.zennenia.tc.adminui.dbservice.customupdate339;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Converts NAME column of RULEDEPS table to UTF8 and writes the existing names back.
 */
public final class CustomUpdate339
{
    private static class AccessRuleCatalog
    {
        int id;
        String name;

        public AccessRuleCatalog(ResultSet resultSet) throws SQLException
        {
            id = resultSet.getInt("ID");
            name = Common.bytesToStr(resultSet.getBytes("NAME"));
        }
    }

    public static void execute(SqlConnection connection) throws SQLException
    {
        var selectResult = connection.query("SELECT ID, NAME FROM RULEDEPS");
        var data = new ArrayList<AccessRuleCatalog>();
        while (selectResult.next())
            data.add(new AccessRuleCatalog(selectResult));

        // Runs only after every row is in the list; the rewrite loop below takes its values from
        // that list, not from the altered column.
        connection.update("ALTER TABLE `RULEDEPS` MODIFY `NAME` CHAR(255) CHARACTER SET UTF8");
        for (var item : data)
            connection.update("UPDATE `RULEDEPS` SET NAME = ? WHERE ID = ?", item.name, item.id);
    }
}
