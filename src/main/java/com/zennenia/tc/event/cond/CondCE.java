/*
 * Holds the settings of a condition of type ON_CE: an online-only flag, an integer bit set with
 * three direction bits and four "only selected" flags, and four id collections for events, access
 * points, employees and alarm zones. updateFromDb reads the two text parameters and then the four
 * collections from their own tables, and updateDb writes them back in the same order and text
 * form. The editor fills the collections through the setters, which keep the passed objects by
 * reference, and the getters hand out the live objects, so changes on either side show in the
 * condition. getCondVars lists the variables this condition exposes.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class CondCE extends Cond {
    private boolean m_bOnlineOnly;      // "Only online persons"
    private int m_iParamsSet;        // Bit set of directions (bits 1..3), CE_SELECTED_ONLY, CE_CUSTOM_AP_ONLY and so on

    /**
     * Replaced as a whole by updateFromDb and by setEventSet; the object is never copied here.
     */
    private HashSet<Integer> m_xEventIdSet = new HashSet<Integer>();
    private ApMask m_xApMask = new ApMask();
    private HashSet<Integer> m_xEmpIdSet = new HashSet<Integer>();
    private HashSet<Integer> m_xAlarmZoneIdSet = new HashSet<Integer>();

    /**
     * These flags share m_iParamsSet with the direction bits 2, 4 and 8; each flag setter sets or
     * clears only its own bit.
     */
    private static final int CE_SELECTED_ONLY = 0x0080;
    private static final int CE_CUSTOM_AP_ONLY = 0x0010;
    private static final int CE_CUSTOM_EMP_ONLY = 0x0020;
    private static final int CE_CUSTOM_ALARM_ZONE_ONLY = 0x0040;

	public CondCE() {
        // No defaults are set, so a new condition starts with online-only off, no directions, no
        // flags and four empty collections.
        super(CondType.ON_CE, false, false);
	}

    @Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException {
		super.updateFromDb(xSqlRes);
        // Any stored text other than ONLINE, such as ALL, reads as false.
        m_bOnlineOnly = "ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
        try {
            // PARAM2 holds the bit set as a decimal string, e.g. "150" gives 0x96: directions 2
            // and 4 plus CE_SELECTED_ONLY and CE_CUSTOM_AP_ONLY.
            m_iParamsSet = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
        } catch (Exception xE) {
            // Unparsable text clears every direction and flag at once instead of failing the load.
            m_iParamsSet = 0;
        }
        // Each collection comes from its own table and replaces the object the field held before.
        m_xEventIdSet = readSetFromDb("EVCONDPARAMSET", "PARAMVALUE");
        m_xApMask = readApMaskFromDb("EVCONDAP", "AP");
        m_xEmpIdSet = readSetFromDb("EVCONDEMP", "EMP");
        m_xAlarmZoneIdSet = readSetFromDb("EVCONDALMLINES", "LINEID");
	}
	
    @Override
	public void updateDb() throws SQLException {
		// Written in the same text form updateFromDb parses, e.g. online-only with bits 0x96
		// stores ONLINE and 150.
		super.updateDb("PARAM1=?,PARAM2=?",new Object[]{
                Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"),
                Common.strToBytes(Integer.toString(m_iParamsSet))
		});
        // The child tables are written after the main row, in the same order they are read.
        writeSetToDb("EVCONDPARAMSET", "PARAMVALUE", m_xEventIdSet);
        writeApMaskToDb("EVCONDAP", "AP", m_xApMask);
        writeSetToDb("EVCONDEMP", "EMP", m_xEmpIdSet);
        writeSetToDb("EVCONDALMLINES", "LINEID", m_xAlarmZoneIdSet);
	}

    @Override
    public Vector<CondVar> getCondVars() {
        // A new vector on each call: the fixed names come first and the personal side parameter
        // variables are appended last.
        Vector<CondVar> r = new Vector<CondVar>();
        r.add(new CondVar("NOTIFYDATE"));
        r.add(new CondVar("NOTIFYTIME"));
        r.add(new CondVar("DATE"));
        r.add(new CondVar("TIME"));
        r.add(new CondVar("APID"));
        r.add(new CondVar("APNAME"));
        r.add(new CondVar("LINEID"));
        r.add(new CondVar("LINENAME"));
        r.add(new CondVar("OBJID"));
        r.add(new CondVar("OBJNAME"));
        r.add(new CondVar("OBJNAME1"));
        r.add(new CondVar("OBJNAME2"));
        r.add(new CondVar("OBJNAME3"));
        r.add(new CondVar("OBJTABNUM"));
        r.add(new CondVar("OBJDEP"));
        r.add(new CondVar("OBJPHONENUMBER"));
        r.add(new CondVar("OBJPOS"));
        r.add(new CondVar("SMSTILLDATE"));
        r.add(new CondVar("DIRECTION"));
        r.add(new CondVar("ALKOVALUE"));
        r.add(new CondVar("KEY_W26"));
        r.add(new CondVar("KEY_DEC"));
        r.add(new CondVar("KEY_HEX"));
        r.add(new CondVar("EVENT_NAME"));
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.PERSONAL));
        return r;
    }

    public boolean getOnlineOnly() {
		return m_bOnlineOnly;
	}

	public void setOnlineOnly(boolean bValue) {
		m_bOnlineOnly = bValue;
	}

    /**
     * Copies only bits 2, 4 and 8, e.g. 0x96 gives 6; bit 1 and the flag bits are masked out.
     */
    public int getDirSet() {
        int iDirSet = 0;
        if ((m_iParamsSet & 2) != 0) {
            iDirSet |= 2;
        }
        if ((m_iParamsSet & 4) != 0) {
            iDirSet |= 4;
        }
        if ((m_iParamsSet & 8) != 0) {
            iDirSet |= 8;
        }
        return iDirSet;
    }

    /**
     * Sets or clears each of bits 2, 4 and 8 from iDir and leaves every other bit alone, e.g. 0x90
     * with iDir 10 becomes 0x9A.
     */
    public void setDirSet(int iDir) {
        if ((iDir & 2) != 0) {
            m_iParamsSet |= 2;
        } else {
            m_iParamsSet &= ~2;
        }
        if ((iDir & 4) != 0) {
            m_iParamsSet |= 4;
        } else {
            m_iParamsSet &= ~4;
        }
        if ((iDir & 8) != 0) {
            m_iParamsSet |= 8;
        } else {
            m_iParamsSet &= ~8;
        }
    }

    /**
     * Keeps the caller's set itself, so later changes to it show in the condition.
     */
    public void setEventSet(HashSet<Integer> eventSet) {
        m_xEventIdSet = eventSet;
    }
    public HashSet<Integer> getEventSet() {
        return m_xEventIdSet;
    }

    public void setSelectedEventOnly(boolean isOnlySelected) {
        if (isOnlySelected)      m_iParamsSet |= CE_SELECTED_ONLY;
        else                     m_iParamsSet &= ~CE_SELECTED_ONLY;
    }
    public boolean isSelectedEventOnly() {
        return (m_iParamsSet & CE_SELECTED_ONLY) != 0;
    }

    public void setCustomApSet(ApMask apMask) {
        this.m_xApMask = apMask;
    }
    public ApMask getCustomApSet() {
        return this.m_xApMask;
    }

    public void setSelectedApOnly(boolean isOnlySelected) {
        if (isOnlySelected)      m_iParamsSet |= CE_CUSTOM_AP_ONLY;
        else                     m_iParamsSet &= ~CE_CUSTOM_AP_ONLY;
    }
    public boolean isSelectedApOnly() {
        return  (m_iParamsSet & CE_CUSTOM_AP_ONLY) != 0;
    }


    /**
     * Acts on whatever mask is held now, so it must come after setCustomApSet when both are used;
     * the editor calls them in that order.
     */
    public void setAp0(boolean isAp0) {
         if (isAp0)      m_xApMask.set(0);
        else            m_xApMask.set(0, false);
    }

    public void setCustomEmpSet (HashSet<Integer> empIdSet) {
        this.m_xEmpIdSet = empIdSet;
    }
    public HashSet<Integer> getCustomEmpSet() {
        return this.m_xEmpIdSet;
    }

    public void setSelectedEmpOnly(boolean isOnlySelected) {
        if (isOnlySelected)      m_iParamsSet |= CE_CUSTOM_EMP_ONLY;
        else                     m_iParamsSet &= ~CE_CUSTOM_EMP_ONLY;
    }
    public boolean isSelectedEmpOnly() {
        return (m_iParamsSet & CE_CUSTOM_EMP_ONLY) != 0;
    }

    public void setEmp0(boolean isEmp0) {
        // HashSet.remove(Object) removes the value 0 here, not an index, and does nothing if 0 is
        // absent.
        if (isEmp0)      m_xEmpIdSet.add(0);
        else             m_xEmpIdSet.remove(0);
    }

    public void setCustomAlarmZoneSet (HashSet<Integer> zoneIdSet) {
        this.m_xAlarmZoneIdSet = zoneIdSet;
    }
    public HashSet<Integer> getCustomAlarmZoneSet() {
        return this.m_xAlarmZoneIdSet;
    }

    public void setSelectedAlarmZoneOnly(boolean isOnlySelected) {
        if (isOnlySelected)         m_iParamsSet |= CE_CUSTOM_ALARM_ZONE_ONLY;
        else                        m_iParamsSet &= ~CE_CUSTOM_ALARM_ZONE_ONLY;
    }
    public boolean isSelectedAlarmZoneOnly() {
        return (m_iParamsSet & CE_CUSTOM_ALARM_ZONE_ONLY) != 0;
    }

    public void setAlarmZone0(boolean isZone0) {
        // Works on the set held now, as setEmp0 does, so it follows setCustomAlarmZoneSet.
        if (isZone0)      m_xAlarmZoneIdSet.add(0);
        else             m_xAlarmZoneIdSet.remove(0);
    }
}
