/*
 * Writes one user action to MISCMES_USERLOG through a pooled connection. When no connection is
 * available or the insert fails, it shows the same details in an error message instead.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.SQLException;
import java.util.Date;

public class MiscMesLogger {

    public static void log(Date time, int userId, int jobId, String transportId,
            MiscMesJob.Type transportType, String actionType, String text) {
        SqlConnection connection = SqlPool.alloc();
        if (connection == null) {
            Common.errorNoOwner(Common.getStr("MiscMes.Logger", time.toString(),
                userId, jobId, transportId, transportType.name(), actionType, text));
            return;
        }
        // userId, jobId and the type name are written into the SQL text, and the four ?
        // placeholders take, in order, the time and the byte-encoded transport id, action type and
        // text.
        String query = "INSERT INTO MISCMES_USERLOG (TIME, USER_ID, JOB_ID, "
                + "TRANSPORT_ID, TRANSPORT_TYPE, ACTIONTYPE, TEXT) VALUES (?, "
                + userId + ", " + jobId + 
                ", ?, '" + transportType.name() + "', ?, ?)";
        try {
            connection.update(query, time, Common.strToBytes(transportId),
                Common.strToBytes(actionType), Common.strToBytes(text));
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + "\n" +
                Common.getStr("MiscMes.Logger", time.toString(), userId, jobId,
                transportId, transportType.name(), actionType, text));
        } finally {
            // Runs in every path once a connection was obtained, success or failure.
            SqlPool.release(connection);
            connection = null;
        }
    }
}
