/*
 * Holds an ON_PASS condition made of an online-only switch and an integer flag set. PARAM1 holds
 * "ONLINE" or "ALL", and PARAM2 holds the flags in decimal. getCondVars offers event, access point
 * and object names, then the PERSONAL side parameters, then DIRECTION and SMSTILLDATE.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondPass extends Cond {

    private boolean    m_bOnlineOnly = true;
    private int        m_iFlags      = 14; // bin: 1110
    
    public CondPass() {
        super(CondType.ON_PASS, true, true);
    }
    
    @Override
    public void updateFromDb(ResultSet xSqlRes) throws SQLException{
        super.updateFromDb(xSqlRes);
        // Only the exact text "ONLINE" loads as true; "ALL" or any other value loads as false.
        m_bOnlineOnly = "ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
        try {
            // An unparseable PARAM2 sets the flags to 0, not to the constructor default of 14.
            m_iFlags = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
        } catch (Exception xE) {
            m_iFlags = 0; // Nothing selected
        }
    }

    @Override
    public void updateDb() throws SQLException {
        // Example: online-only with flags 14 saves "ONLINE" in PARAM1 and "14" in PARAM2.
        super.updateDb("PARAM1=?,PARAM2=?",new Object[] { Common.strToBytes((m_bOnlineOnly ? "ONLINE" : "ALL")),
                                                          Common.strToBytes(Integer.toString(m_iFlags)) });
    }

    public Vector<CondVar> getCondVars() {
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("NOTIFYDATE")); // notification date
        r.add(new CondVar("NOTIFYTIME")); // notification time
        r.add(new CondVar("DATE"));
        r.add(new CondVar("TIME"));
        r.add(new CondVar("APID"));
        r.add(new CondVar("APNAME"));
        r.add(new CondVar("OBJID"));
        r.add(new CondVar("OBJNAME"));
        r.add(new CondVar("OBJNAME1"));
        r.add(new CondVar("OBJNAME2"));
        r.add(new CondVar("OBJNAME3"));
        r.add(new CondVar("OBJTABNUM"));
        r.add(new CondVar("OBJPHONENUMBER"));
        r.add(new CondVar("OBJPOS"));
        r.add(new CondVar("OBJDEP"));

        // add side params
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));

        r.add(new CondVar("DIRECTION"));
        r.add(new CondVar("SMSTILLDATE"));
        return r;
    }
    
    public boolean getOnlineOnly() { return m_bOnlineOnly; }
    public void setOnlineOnly(boolean bValue) { m_bOnlineOnly = bValue; }
    
    public int  getFlags() { return m_iFlags; }
    public void setFlags(int iValue) { m_iFlags = iValue; }
}
