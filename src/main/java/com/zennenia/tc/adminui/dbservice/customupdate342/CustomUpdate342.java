/*
 * Reads each MONITEMS row's integer EVSOURCE_FILTER and turns it into an inverted 28-bit
 * little-endian byte mask. It then changes the column to a variable-length binary type for the
 * current DBMS and writes each mask back by ID. Rows are buffered first because on PostgreSQL the
 * column is dropped and its old values are lost.
 */
package com.zennenia.tc.adminui.dbservice.customupdate342;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Converts fixed size EVSOURCE_FILTER column of MONITEMS table to varlen.
 */
public class CustomUpdate342
{
    private static class EventSourceFilter
    {
        public final int id;
        public final byte[] mask;

        public EventSourceFilter(ResultSet resultSet) throws SQLException
        {
            id = resultSet.getInt("ID");
            // The mask holds the bitwise inverse of val: the low three bytes are taken whole, and
            // only the low 4 bits of the top byte are kept, giving 28 bits. For example, val 0
            // gives ~val -1, so mask is {0xFF, 0xFF, 0xFF, 0x0F}.
            int val = resultSet.getInt("EVSOURCE_FILTER");
            // BitSet.valueOf() requires bytes to be presented in little-endian
            mask = new byte[]{(byte) ~val, (byte) (~val >> 8), (byte) (~val >> 16), (byte) ((~val >> 24) & 0xf)};
        }
    }

    public static void execute(SqlConnection connection) throws SQLException
    {
        var dbms = SqlConnectionFactory.getDbmsType();

        var selectResult = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS");
        var data = new ArrayList<EventSourceFilter>();
        while (selectResult.next())
            data.add(new EventSourceFilter(selectResult));

        // Only MySQL and PostgreSQL get a schema change; for any other DBMS the column type is
        // left as is, and the update loop still runs.
        if (dbms.isMysql())
            connection.update("ALTER TABLE MONITEMS MODIFY EVSOURCE_FILTER varbinary(32) default ''");
        else if (dbms.isPostgres())
        {
            // Dropping the column discards its data, which is why the values were read into the
            // list above.
            connection.update("ALTER TABLE MONITEMS DROP COLUMN EVSOURCE_FILTER");
            connection.update("ALTER TABLE MONITEMS ADD COLUMN EVSOURCE_FILTER bytea");
            connection.update("ALTER TABLE MONITEMS ALTER COLUMN EVSOURCE_FILTER SET DEFAULT ''");
        }

        for (var item : data)
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", item.mask, item.id);

    }

}
