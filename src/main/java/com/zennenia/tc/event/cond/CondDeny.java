/*
 * Holds the settings of a condition of type ON_DENY: an online-only flag and an integer of flags,
 * both stored as text in PARAM1 and PARAM2 of the condition row. updateFromDb and updateDb mirror
 * each other, and getCondVars lists the variables this condition exposes.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondDeny extends Cond {
    private boolean m_bOnlineOnly;      // "Only online persons"
    private int m_iFlags;

    public CondDeny() {
        super(CondType.ON_DENY, true, true);
        // A new condition starts online-only with flags 6, while a loaded row whose PARAM2 fails
        // to parse gets 0 instead.
        m_bOnlineOnly = true;
        m_iFlags = 6;
    }

    @Override
    public void updateFromDb(ResultSet xSqlRes) throws SQLException {
        super.updateFromDb(xSqlRes);
        // Only the text ONLINE reads as true, so a loaded row can turn off the default.
        m_bOnlineOnly = "ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
        try {
            m_iFlags = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
        } catch (Exception xE) {
            m_iFlags = 0;
        }
    }

    @Override
    public void updateDb() throws SQLException {
        // Flags are stored as a decimal string, e.g. 6 is written as "6" and read back by
        // updateFromDb.
        super.updateDb("PARAM1=?,PARAM2=?",new Object[]{
                Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"),
                Common.strToBytes(Integer.toString(m_iFlags))
        });
    }

    @Override
    public Vector<CondVar> getCondVars() {
        // Unlike CondCE, the personal side parameter variables come before DIRECTION, and there
        // are no line, key or event name variables.
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("NOTIFYDATE"));
        r.add(new CondVar("NOTIFYTIME"));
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
        r.add(new CondVar("OBJDEP"));
        r.add(new CondVar("OBJPHONENUMBER"));
        r.add(new CondVar("OBJPOS"));
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
        r.add(new CondVar("DIRECTION"));
        return r;
    }

    public boolean getOnlineOnly() {
        return m_bOnlineOnly;
    }

    public void setOnlineOnly(boolean bValue) {
        m_bOnlineOnly = bValue;
    }

    public int getFlags() {
        return m_iFlags;
    }

    /**
     * Stores the value as given; no bits are masked.
     */
    public void setFlags(int iValue) {
        m_iFlags = iValue;
    }
}
