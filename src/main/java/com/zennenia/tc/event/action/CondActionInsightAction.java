/*
 * Stores an action that runs a chosen task on a video-analytics server, kept as one VITask built
 * from a server id and two strings. updateFromDb turns PARAM1 into the server id and passes PARAM2
 * and PARAM3 as the task's other values. updateDb writes the same three columns back together with
 * the TYPE column. A missing task is written as NULL in all three.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.PanasonicInsight.VITasksManager;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionInsightAction extends CondAction {
    private VITasksManager.VITask vITask;

    protected CondActionInsightAction() {
        super(CondActionType.INSIGHT_EXEC_ACTION);
    }

    /**
     * A PARAM1 that is not an integer is logged, and the method returns with vITask left as it
     * was; a server id of zero or below clears the task.
     */
    @Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException {
        super.updateFromDb(sqlRes);
        int iVIServerID = 0;
        try {
            iVIServerID = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
        } catch (NumberFormatException xNFE) {
            Common.logException(xNFE);
            return;
        }

        if (iVIServerID <= 0) {
            vITask = null;
            return;
        }

        vITask = new VITasksManager.VITask(
                iVIServerID,
                sqlRes.getString("PARAM2"),
                sqlRes.getString("PARAM3"));
    }

    @Override
    public void updateDb() throws SQLException {
        super.updateDb();

        SqlConnection connection = SqlPool.alloc();
        try {
            if (vITask != null) {
                connection.update("UPDATE EVACTION SET TYPE='INSIGHT_EXEC_ACTION',PARAM1=?,PARAM2=?,PARAM3=? WHERE ID=" + String.valueOf(getId()),
                        Common.strToBytes(String.valueOf(vITask.getVIServerID())),
                        Common.strToBytes(vITask.getVITaskID()),
                        Common.strToBytes(vITask.getVITaskName()));
            } else {
                // With no task, all three parameters are set to NULL rather than left holding
                // earlier values.
                connection.update("UPDATE EVACTION SET TYPE='INSIGHT_EXEC_ACTION',PARAM1=NULL,PARAM2=NULL,PARAM3=NULL WHERE ID=" + String.valueOf(getId()));
            }
        } finally {
            SqlPool.release(connection);
        }
    }

    public VITasksManager.VITask getVITask() {
        return vITask;
    }

    public void setVITask(VITasksManager.VITask vITask) {
        this.vITask = vITask;
    }
}
