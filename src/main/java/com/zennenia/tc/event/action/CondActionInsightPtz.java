/*
 * Stores an action that moves an Insight camera to a PTZ preset, kept as one VIPtzPreset.
 * updateFromDb builds the preset from PARAM1 as the server id and PARAM2 to PARAM5 as strings.
 * updateDb writes PARAM1 to PARAM3 from the preset's video channel (server id, param1, param2),
 * PARAM4 and PARAM5 from the preset's id and name, and sets TYPE as well. A missing preset is
 * written as NULL in all five columns.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.PanasonicInsight.VIPtzPresetsManager;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionInsightPtz extends CondAction {
    private VIPtzPresetsManager.VIPtzPreset vIPtzPreset;

    protected CondActionInsightPtz() {
        super(CondActionType.INSIGHT_SET_PRESET);
    }

    /**
     * A non-numeric PARAM1 is logged and leaves vIPtzPreset unchanged; a server id of zero or
     * below clears it.
     */
    @Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException {
        super.updateFromDb(sqlRes);

        int vIServerID = 0;
        try {
            vIServerID = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
        } catch (NumberFormatException nFE) {
            Common.logException(nFE);
            return;
        }

        if (vIServerID <= 0) {
            vIPtzPreset = null;
            return;
        }

        // The four strings go to the constructor in column order, PARAM2 to PARAM5.
        vIPtzPreset = new VIPtzPresetsManager.VIPtzPreset(
                vIServerID,
                sqlRes.getString("PARAM2"),
                sqlRes.getString("PARAM3"),
                sqlRes.getString("PARAM4"),
                sqlRes.getString("PARAM5")
        );
    }

    @Override
    public void updateDb() throws SQLException {
        super.updateDb();

        SqlConnection connection = SqlPool.alloc();
        try {
            if (vIPtzPreset != null) {
                // createVideoChannel is called once for each of the first three values; the
                // channel's server id, param1 and param2 fill PARAM1 to PARAM3.
                connection.update("UPDATE EVACTION SET TYPE='INSIGHT_SET_PRESET',PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=? WHERE ID=" + String.valueOf(getId()),
                        Common.strToBytes(String.valueOf(vIPtzPreset.createVideoChannel().getServerId())),
                        Common.strToBytes(vIPtzPreset.createVideoChannel().getParam1()),
                        Common.strToBytes(vIPtzPreset.createVideoChannel().getParam2()),
                        Common.strToBytes(vIPtzPreset.getVIPtzPresetID()),
                        Common.strToBytes(vIPtzPreset.getVIPtzPresetName()));
            }
            else {
                connection.update("UPDATE EVACTION SET TYPE='INSIGHT_SET_PRESET',PARAM1=NULL,PARAM2=NULL,PARAM3=NULL,PARAM4=NULL,PARAM5=NULL WHERE ID=" + String.valueOf(getId()));
            }
        }
        finally {
            // Runs in finally, so the connection goes back to the pool even if the update throws.
            SqlPool.release(connection);
            connection = null;
        }
    }

    public VIPtzPresetsManager.VIPtzPreset getVIPtzPreset() {
        return vIPtzPreset;
    }

    public void setVIPtzPreset(VIPtzPresetsManager.VIPtzPreset vIPtzPreset) {
        this.vIPtzPreset = vIPtzPreset;
    }
}
