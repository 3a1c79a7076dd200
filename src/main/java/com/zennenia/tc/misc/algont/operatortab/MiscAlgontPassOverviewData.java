package com.zennenia.tc.misc.algont.operatortab;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One row of the passes table, read from the overview query (ID, CHECKPOINT_ID, LICENSE_PLATE,
 * CURRENT_STATE and the state time columns of the checkpoint).
 */
public class MiscAlgontPassOverviewData {
    private final int passID;
    private final int checkpointID;
    private final String lpr;
    private final MiscAlgontPass.PASS_STATE state;
    private Date startTime;
    private Date stateTime;

    public MiscAlgontPassOverviewData(ResultSet rs) throws SQLException {
        passID = rs.getInt("ID");
        checkpointID = rs.getInt("CHECKPOINT_ID");
        lpr = rs.getString("LICENSE_PLATE");
        String st = rs.getString("CURRENT_STATE");
        // Same rule as MiscAlgontPass.load: a blank state is null, and an unknown name throws
        // IllegalArgumentException from the constructor.
        state = (st == null || st.isEmpty()) ? null : MiscAlgontPass.PASS_STATE.valueOf(st);
        // the first state reached is the start of the pass; the query holds only the time
        // columns of its checkpoint, so the other prefix is skipped
        String prefix = checkpointID == 2 ? "G_" : "S_";
        for (MiscAlgontPass.PASS_STATE s : MiscAlgontPass.PASS_STATE.values()) {
            if (!s.name().startsWith(prefix)) {
                continue;
            }
            // A state that was never reached has a NULL column, so getTimestamp returns null here.
            Timestamp t = rs.getTimestamp(s.toTimeColumnName());
            // States are visited in enum declaration order. startTime is therefore the first
            // non-null column in that order, which is not necessarily the earliest timestamp.
            if (t != null && startTime == null) {
                startTime = t;
            }
            // stateTime stays null when the current state carries the other checkpoint's prefix or
            // its column is NULL.
            if (s == state) {
                stateTime = t;
            }
        }
    }

    public int getPassID() { return passID; }
    public int getCheckpointID() { return checkpointID; }
    public String getLpr() { return lpr; }
    public MiscAlgontPass.PASS_STATE getState() { return state; }
    public Date getStartTime() { return startTime; }
    public Date getStateTime() { return stateTime; }
}
