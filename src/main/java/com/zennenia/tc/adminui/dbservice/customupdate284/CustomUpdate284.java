package com.zennenia.tc.adminui.dbservice.customupdate284;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

/**
 * Data step of the update to database version 284. The sources hold no data conversion for this
 * version (its schema change is in the version's update script), so the step only checks that the
 * database answers; false stops the update.
 */
public class CustomUpdate284 {

    public static boolean execute() {
        SqlConnection xConnection = null;
        try {
            xConnection = SqlConnectionFactory.createSqlConnection();
            // The result set is closed at once; only whether the query throws decides the return
            // value. The connection is closed on both outcomes.
            xConnection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'").close();
            return true;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        } finally {
            if (xConnection != null) {
                xConnection.close();
            }
        }
    }
}
