/*
 * Process-wide list of exit reasons loaded from SP_PTS_REASONS in ID order. updateFromDb must run
 * before readers use getCount and get, because the list starts empty; PtsExitReasonsTab does this
 * before building its panel. Each row becomes a PtsExitReason holding the ID and the decoded name.
 */
package com.zennenia.tc.misc.ptsexitreasonstab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PtsExitReasonsHolder
{
    private PtsExitReasonsHolder(){

    }

    public static PtsExitReasonsHolder get(){
        return instance;
    }

    public void updateFromDb()
    {
        // Cleared first, so a reload replaces the list rather than appending to it. On an
        // SQLException the list keeps the rows read before the failure.
        data.clear();

        SqlConnection xSqlConnection = null;

        try {

            xSqlConnection = SqlPool.alloc();

            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM SP_PTS_REASONS ORDER BY ID");
            while(xSqlRes.next())
            {
                int id = xSqlRes.getInt("ID");
                // NAME is read as raw bytes and turned into text by Common.bytesToStr.
                String sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));

                data.add(new PtsExitReason(id,sName));
            }

        } catch (SQLException xException) {

            return;

        } finally {
            // The connection goes back to the pool on every path, including the return in the
            // catch.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

    }

    public int getCount(){
        return data.size();
    }

    /**
     * idx is a position from 0 to getCount()-1, not a reason ID.
     */
    public PtsExitReason get(int idx){
        return data.get(idx);
    }

    private static PtsExitReasonsHolder instance = new PtsExitReasonsHolder();

    private Vector<PtsExitReason> data = new Vector<PtsExitReason>();
}
